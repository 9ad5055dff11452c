// Stand-in for ExoPlayer 2 (not served here): the default cache index database (this cache needs none).
package com.google.android.exoplayer2.database;

import android.content.Context;

public final class ExoDatabaseProvider implements DatabaseProvider {

    public ExoDatabaseProvider(Context context) {
    }
}

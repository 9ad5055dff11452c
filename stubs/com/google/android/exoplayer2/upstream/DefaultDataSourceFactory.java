// Stand-in for ExoPlayer 2 (not served here): makes DefaultDataSources.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;

    /**
     * The userAgent is ignored here; ExoPlayer sends it with http requests.
     */
    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context.getApplicationContext();
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultDataSource(context);
    }
}

// Stand-in for ExoPlayer 2 (not served here): the database a cache keeps its index in, a type only.
package com.google.android.exoplayer2.database;

public interface DatabaseProvider {
}

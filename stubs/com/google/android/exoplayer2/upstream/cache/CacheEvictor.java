// Stand-in for ExoPlayer 2 (not served here): decides what a cache drops, a type only.
package com.google.android.exoplayer2.upstream.cache;

public interface CacheEvictor {
}

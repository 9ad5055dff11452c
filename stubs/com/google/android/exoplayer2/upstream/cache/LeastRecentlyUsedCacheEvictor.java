// Stand-in for ExoPlayer 2 (not served here): the size-capped evictor (this cache keeps everything).
package com.google.android.exoplayer2.upstream.cache;

public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor {

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
    }
}

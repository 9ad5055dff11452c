/*
 * ExoPlayer cache progress callback that remembers one request and its MyThread owner, and logs
 * the cached percentage on each report.
 */
package com.rensatec.milki.services;

import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory;
import com.google.android.exoplayer2.upstream.cache.CacheUtil;

class MyThreadProgressListener implements CacheUtil.ProgressListener {
    final DataSpec dataSpec;
    final CacheKeyFactory cacheKeyFactory;
    final DataSource dataSource;
    final MyThread owner;

    MyThreadProgressListener(MyThread owner, DataSpec dataSpec, CacheKeyFactory cacheKeyFactory, DataSource dataSource){
        this.owner = owner;
        this.dataSpec = dataSpec;
        this.cacheKeyFactory = cacheKeyFactory;
        this.dataSource = dataSource;
    }
    @Override
    public void onProgress(long requestLength, long bytesCached, long newBytesCached) {
        // Percent cached, e.g. 250,000 of 1,000,000 bytes gives 25.0. When the length is unset,
        // caching of the same request is started again through the owner, without a listener, on
        // the calling thread.
        Double cacheProgress = bytesCached * 100d / requestLength;
        if (requestLength == C.LENGTH_UNSET) {
            owner.cacheVideo(dataSpec, cacheKeyFactory, dataSource, null);
        }
        Log.d("ServiceCache", "preCacheVideo: " + requestLength + " " + cacheProgress);
    }
}

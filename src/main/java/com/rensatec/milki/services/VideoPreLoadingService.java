/*
 * IntentService that warms caches for media URLs passed in the video_list extra. onHandleIntent
 * runs on the service's worker thread and drains the list one URL at a time: Glide preloads the
 * URL and ExoPlayer's CacheUtil copies it into the app-wide SimpleCache, blocking until done. The
 * volatile cachingIsOn flag lets stopCaching, called by a bound client or by onDestroy on another
 * thread, end the loop between URLs. Binding returns a MyServiceBinder through which a client
 * reaches the running service directly.
 */
package com.rensatec.milki.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory;
import com.google.android.exoplayer2.upstream.cache.CacheUtil;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.rensatec.milki.Milky;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoPreLoadingService extends IntentService {
    private SimpleCache simpleCache;

    /**
     * volatile because stopCaching and onDestroy write it on another thread while the worker
     * thread reads it on each pass.
     */
    private volatile boolean cachingIsOn;
    private Context mContext;
    private ArrayList<String> videoList;

    private Handler handler;
    private Runnable runnable;
    AsyncTask<Void, List<String>, Void> job;

    public VideoPreLoadingService(String name) {
        super(name);
    }

    /**
     * No-argument constructor the system uses to create the service; the worker thread is named
     * after the class.
     */
    public VideoPreLoadingService() {
        super(VideoPreLoadingService.class.getName());
    }

    /**
     * Ends the loop in preCacheVideo after its current pass; the download under way finishes first.
     */
    public void stopCaching(){
        cachingIsOn = false;
    }
    /**
     * Replaces the list the loop drains; the next intent with extras overwrites it with its
     * video_list, or with null when that key is absent.
     */
    public void setVideoList(ArrayList<String> videoList){
        this.videoList = videoList;
    }
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d("ServiceCache", "preCacheVideo: started");
        // Set true again for each intent, so a stop from an earlier intent does not block this
        // one.
        cachingIsOn = true;
        if (mContext == null) {
            mContext = getApplicationContext();
        }
        // Taken from the app-wide field on every intent rather than once.
        simpleCache = Milky.simpleCache;
        if (handler == null) {
            handler = new Handler();
        }
        //receiving videolist from the intent extras
        if (intent != null){
            Bundle bundle = intent.getExtras();
            if (bundle != null){
                videoList = bundle.getStringArrayList("video_list");
            }
            if (videoList != null && !videoList.isEmpty()){
                preCacheVideo();
            }
        }

    }

    private void preCacheVideo() {
        try {
            // Each pass takes one URL and caches it on this thread. The loop runs until the list is
            // done or stopCaching or onDestroy clears the flag.
            while (cachingIsOn) {
                String url = "";
                // The list is consumed from the front: with [a, b] the first pass caches a and
                // leaves [b]. An empty list stops the service and leaves the loop.
                if (!videoList.isEmpty()) {
                    url = videoList.get(0);
                    videoList.remove(0);
                } else {
                    this.stopSelf();
                    break;
                }
                try {
                    // Empty URLs are skipped and the loop moves on to the next entry.
                    if (!url.isEmpty()) {

                        //Prepare Glide
                        Glide.with(mContext)
                                .load(url).preload();

                        //Prepare ExoPlayer
                        Uri uri = Uri.parse(url);
                        DataSpec dataSpec = new DataSpec(uri);
                        CacheKeyFactory cacheKeyFactory = CacheUtil.DEFAULT_CACHE_KEY_FACTORY;
                        DataSource dataSource = new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, "Milky")).createDataSource();
                        // When the length is unknown, caching is retried once on a new thread with
                        // its own data source and without a listener.
                        AtomicBoolean retried = new AtomicBoolean();
                        CacheUtil.ProgressListener cacheListenerProgress = ((requestLength, bytesCached, newBytesCached) -> {
                            // Percent cached, e.g. 500,000 of 2,000,000 bytes gives 25.0.
                            Double cacheProgress = bytesCached * 100d / requestLength;
                            // getAndSet returns false only on its first call, so later
                            // unset-length reports start no more threads for this URL.
                            if (requestLength == C.LENGTH_UNSET && !retried.getAndSet(true)) {
                                Runnable cacheRunnable =
                                        () -> {
                                            try {
                                                cacheVideo(dataSpec, cacheKeyFactory, new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, "Milky")).createDataSource(), null);
                                            } catch (Exception e) {
                                                Log.d("ServiceCache", "preCacheVideo: " + e.getLocalizedMessage());

                                            }
                                        };
                                new Thread(cacheRunnable).start();
                            }
                            Log.d("ServiceCache", "preCacheVideo: " + requestLength + " " + cacheProgress);
                        });
                        Runnable cacheRunnable =
                                () -> {
                                    try {
                                        // cacheVideo blocks this thread until the URL is cached.
                                        cacheVideo(dataSpec, cacheKeyFactory, dataSource, cacheListenerProgress);
                                    } catch (Exception e) {
                                        Log.d("ServiceCache", "preCacheVideo: " + e.getLocalizedMessage());

                                    }
                                };
                        // run is called directly, not on a new Thread, so URLs are cached one
                        // after another on the worker thread.
                        cacheRunnable.run();
                    }



                }catch (Exception ignored){ }
            }
        }catch (Exception ignored){}
    }

    /**
     * No cancel flag is passed, so stopCaching takes effect only after this returns; exceptions
     * are swallowed and the loop goes on to the next URL.
     */
    private void cacheVideo(
            DataSpec dataSpec,
            CacheKeyFactory cacheKeyFactory, DataSource dataSource,
            CacheUtil.ProgressListener cacheListenerProgress) {
        try {
            CacheUtil.cache(
                    dataSpec,
                    simpleCache,
                    cacheKeyFactory,
                    dataSource,
                    cacheListenerProgress,
                    null);
        } catch (Exception ignored) {}
    }

    //Stuff for Service Binder and Services
    private IBinder mBinder = new MyServiceBinder();

    /**
     * Binder handed out by onBind; a client in the same process calls getService to reach
     * setVideoList and stopCaching.
     */
    public class MyServiceBinder extends Binder {
        public VideoPreLoadingService getService(){
            return VideoPreLoadingService.this;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends a loop that is still running when the service is destroyed.
        stopCaching();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}

/*
 * Background thread with its own Looper that receives messages carrying video URLs under the
 * video_list key. Callers construct it, start it, and pass messages through
 * sendMessageToBackgroundThread, which waits until run has created the handler. Each message
 * replaces the stored list and, when it is non-empty, hands it to preCacheVideo, which removes its
 * first entry. cacheVideo blocks while ExoPlayer's CacheUtil copies one DataSpec into the app-wide
 * SimpleCache, and MyThreadProgressListener calls it too.
 */
package com.rensatec.milki.services;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory;
import com.google.android.exoplayer2.upstream.cache.CacheUtil;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.rensatec.milki.Milky;

import java.util.ArrayList;

public class MyThread extends Thread{
    private static final String TAG = "MyThread";
    private Context mContext;
    private MyThreadHandler mMyThreadHandler = null;
    private Handler mMainThreadHandler = null;
    /**
     * Read only once, at the start of run: quitThread before start keeps the looper from starting,
     * while a later call leaves the loop running.
     */
    private boolean isRunning = false;
    private SimpleCache simpleCache;
    private ArrayList<String> videoList;

    public MyThread(Context context, Handler handler){
        mMainThreadHandler = handler;
        isRunning = true;
        mContext = context;
        simpleCache = Milky.simpleCache;
    }

    @Override
    public void run() {
        if (isRunning){
            Looper.prepare();
            // The handler exists only from here on; until then mMyThreadHandler is null.
            mMyThreadHandler = new MyThreadHandler(Looper.myLooper());
            Looper.loop();
        }
    }

    public void quitThread (){
        isRunning = false;
    }

    class MyThreadHandler extends Handler {
        public MyThreadHandler(@NonNull Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(@NonNull Message msg) {

            //extract videoList from the message and precache it
            if (msg != null){
                Bundle bundle = msg.getData();
                if (bundle != null){
                    videoList = bundle.getStringArrayList("video_list");
                }
                if (videoList != null && !videoList.isEmpty()){
                    preCacheVideo(videoList);
                }

            }
        }
    }

    private void preCacheVideo(ArrayList<String> videoList) {
        if (!videoList.isEmpty()){
            videoList.remove(0);
        }
    }
    final void cacheVideo(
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

    /**
     * Retries every 100 ms while the handler is still null, so the caller blocks until run has
     * created it. An interrupt during the sleep is printed and the retry goes on.
     */
    public void sendMessageToBackgroundThread(Message message){
        while(true) {
            try{
                mMyThreadHandler.sendMessage(message);
                return;
            }catch (NullPointerException e){
                Log.e(TAG, "sendMessageToBackgroundThread: null pointer: " + e.getMessage() );
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }


}

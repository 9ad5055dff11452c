/*
 * Sets the static instance when the process starts and builds one ExoPlayer SimpleCache in the
 * "media" folder under the app cache directory. The cache evicts least-recently-used entries once
 * it passes 100 MB (100 * 1024 * 1024 = 104,857,600 bytes).
 */
package com.rensatec.milki;

import android.app.Activity;
import android.app.Application;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the opened activities and the video disk cache shared by the players
 * and the preloading service.
 */
public class Milky extends Application {
    /**
     * Assigned in onCreate, so getInstance returns null until the Application has been created.
     */
    private static Milky instance;
    /**
     * Static so every player shares one cache, since SimpleCache allows only one instance per
     * folder.
     */
    public static SimpleCache simpleCache;
    private final List<Activity> activities = new ArrayList<>();

    public static Milky getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        simpleCache = new SimpleCache(new File(getCacheDir(), "media"),
                new LeastRecentlyUsedCacheEvictor(100 * 1024 * 1024), new ExoDatabaseProvider(this));
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }
}

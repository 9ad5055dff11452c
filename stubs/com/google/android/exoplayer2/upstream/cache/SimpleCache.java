// Stand-in for ExoPlayer 2 (not served here): a cache that keeps one file per key in its folder.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.database.DatabaseProvider;

import java.io.File;
import java.util.UUID;

public final class SimpleCache implements Cache {
    private final File cacheDir;

    /**
     * The evictor and database are ignored, so nothing is evicted; ExoPlayer's SimpleCache also
     * refuses a second instance on one folder, unchecked here.
     */
    public SimpleCache(File cacheDir, CacheEvictor evictor, DatabaseProvider databaseProvider) {
        this.cacheDir = cacheDir;
        cacheDir.mkdirs();
    }

    private static String name(String key) {
        return UUID.nameUUIDFromBytes(key.getBytes()).toString();
    }

    @Override
    public long getCachedBytes(String key, long position, long length) {
        File file = new File(cacheDir, name(key) + ".exo");
        long cached = file.exists() ? Math.max(0, file.length() - position) : 0;
        return length == C.LENGTH_UNSET ? cached : Math.min(cached, length);
    }

    @Override
    public File startFile(String key, long position, long length) {
        cacheDir.mkdirs();
        return new File(cacheDir, name(key) + "." + UUID.randomUUID() + ".tmp");
    }

    @Override
    public void commitFile(File file, long length) {
        String name = file.getName();
        file.renameTo(new File(cacheDir, name.substring(0, name.indexOf('.')) + ".exo"));
    }
}

// Stand-in for ExoPlayer 2 (not served here): copies what a DataSpec names into a Cache.
package com.google.android.exoplayer2.upstream.cache;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CacheUtil {

    public interface ProgressListener {
        void onProgress(long requestLength, long bytesCached, long newBytesCached);
    }

    /**
     * ExoPlayer's default prefers a key set on the DataSpec; here it is always the Uri string.
     */
    public static final CacheKeyFactory DEFAULT_CACHE_KEY_FACTORY = dataSpec -> dataSpec.uri.toString();

    /** Blocks until the bytes are cached; a key already cached is not read again. */
    public static void cache(DataSpec dataSpec, Cache cache, @Nullable CacheKeyFactory cacheKeyFactory,
                             DataSource upstream, @Nullable ProgressListener progressListener,
                             @Nullable AtomicBoolean isCanceled) throws IOException, InterruptedException {
        String key = (cacheKeyFactory != null ? cacheKeyFactory : DEFAULT_CACHE_KEY_FACTORY).buildCacheKey(dataSpec);
        long cached = cache.getCachedBytes(key, 0, C.LENGTH_UNSET);
        // Any cached byte counts as complete here, whereas ExoPlayer's CacheUtil fills in the
        // uncached ranges of a partly cached key.
        if (cached > 0) {
            if (progressListener != null) {
                progressListener.onProgress(cached, cached, 0);
            }
            return;
        }
        long length = upstream.open(dataSpec);
        File file = cache.startFile(key, 0, length);
        long done = 0;
        byte[] buffer = new byte[8192];
        try (OutputStream out = new FileOutputStream(file)) {
            int read;
            while ((read = upstream.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                if (isCanceled != null && isCanceled.get()) {
                    throw new InterruptedException();
                }
                out.write(buffer, 0, read);
                done += read;
                if (progressListener != null) {
                    progressListener.onProgress(length, done, read);
                }
            }
        } finally {
            upstream.close();
        }
        cache.commitFile(file, done);
    }
}

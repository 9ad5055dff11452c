// Stand-in for ExoPlayer 2 (not served here): a disk cache of media bytes by key.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public interface Cache {

    /** Returns how many bytes of the key are cached from position on (up to length, or all if C.LENGTH_UNSET). */
    long getCachedBytes(String key, long position, long length);

    /** Returns a new file to write the key's bytes into; commitFile makes it the key's entry. */
    File startFile(String key, long position, long length);

    void commitFile(File file, long length);
}

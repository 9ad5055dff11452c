// Stand-in for ExoPlayer 2 (not served here): reads local files and content Uris; http(s) is refused,
// since nothing here may reach the network.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource implements DataSource {
    private final Context context;
    private InputStream in;

    DefaultDataSource(Context context) {
        this.context = context;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Uri uri = dataSpec.uri;
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            File file = new File(uri.getPath());
            in = new FileInputStream(file);
            return file.length();
        }
        // ExoPlayer's DefaultDataSource reads http(s) over the network; this stub throws
        // IOException for any scheme starting with http.
        if (scheme.startsWith("http")) {
            throw new IOException("No network access for " + uri);
        }
        in = context.getContentResolver().openInputStream(uri);
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return in.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
    }
}

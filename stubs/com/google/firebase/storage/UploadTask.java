// Stand-in for Firebase Storage (not served here): writes the bytes to the file on the main thread,
// a chunk at a time, telling the progress listeners.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    private static final int CHUNK = 256 * 1024;

    UploadTask(File file, byte[] bytes) {
        // Writes the whole file later on the main thread, where Firebase uploads in the
        // background; constructing the task starts it.
        new Handler(Looper.getMainLooper()).post(() -> upload(file, bytes));
    }

    private void upload(File file, byte[] bytes) {
        if (!isInProgress()) return;
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            int done = 0;
            do {
                int n = Math.min(CHUNK, bytes.length - done);
                out.write(bytes, done, n);
                done += n;
                progress(new TaskSnapshot(done, bytes.length));
            } while (done < bytes.length && isInProgress());
        } catch (IOException e) {
            finish(null, e);
            return;
        }
        if (isCanceled()) file.delete();
        finish(new TaskSnapshot(bytes.length, bytes.length), null);
    }

    public class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}

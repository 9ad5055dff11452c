// Stand-in for Firebase Storage (not served here): a path, kept as a file under the app's files folder;
// download URLs end in a query, as real ones do.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder child = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (child.length() > 0) child.append('/');
            child.append(segment);
        }
        return new StorageReference(child.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(file(), bytes);
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        // Gives a local file URI with alt=media, where Firebase gives an https download URL; a
        // missing object fails in both.
        return file.exists() ? Tasks.forResult(Uri.fromFile(file).buildUpon().appendQueryParameter("alt", "media").build()) : Tasks.forException(notFound());
    }

    public Task<Void> delete() {
        return file().delete() ? Tasks.forResult(null) : Tasks.forException(notFound());
    }

    @Override
    public String toString() {
        return "gs://local/" + path;
    }

    private File file() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return new File(context.getFilesDir(), "storage/" + path);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Exception notFound() {
        return new Exception("Object does not exist at location.");
    }
}

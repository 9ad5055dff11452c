// Stand-in for Firebase Storage (not served here): upload progress callback.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

public interface OnProgressListener<T> {
    void onProgress(@NonNull T snapshot);
}

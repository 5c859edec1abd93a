/*
 * Stand-in for Firebase Storage's UploadTask (Firebase is not served here). It writes the bytes
 * at once; its listeners run on the main thread: progress (bytes transferred of total), then
 * success with a download URL that points at the stored file, or failure where it can't store.
 * Nothing pauses it.
 */
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UploadTask {

    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final Task<TaskSnapshot> task = source.getTask();
    private long bytesTransferred;
    private final long totalByteCount;
    private final TaskSnapshot snapshot;

    UploadTask(File file, byte[] bytes) {
        totalByteCount = bytes.length;
        snapshot = new TaskSnapshot(Uri.fromFile(file));
        try {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            bytesTransferred = bytes.length;
            source.setResult(snapshot);
        } catch (IOException e) {
            source.setException(e);
        }
    }

    public UploadTask addOnProgressListener(final OnProgressListener<TaskSnapshot> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(snapshot);
            }
        });
        return this;
    }

    public UploadTask addOnPausedListener(OnPausedListener<TaskSnapshot> listener) {
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    public class TaskSnapshot {

        private final StorageMetadata metadata;

        TaskSnapshot(Uri downloadUrl) {
            metadata = new StorageMetadata(downloadUrl);
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}

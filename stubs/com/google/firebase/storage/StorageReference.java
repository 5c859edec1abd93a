/*
 * Stand-in for Firebase Storage's StorageReference (Firebase is not served here).
 */
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {

    private final File bucket;
    private final String path;

    StorageReference(File bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String childPath) {
        return new StorageReference(bucket, path.isEmpty() ? childPath : path + "/" + childPath);
    }

    public UploadTask putBytes(byte[] bytes) {
        // The bytes are written during this call, unlike the real upload, which runs in the
        // background.
        return new UploadTask(new File(bucket, path), bytes);
    }
}

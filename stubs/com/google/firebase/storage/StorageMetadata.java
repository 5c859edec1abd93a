/*
 * Stand-in for Firebase Storage's StorageMetadata (Firebase is not served here).
 */
package com.google.firebase.storage;

import android.net.Uri;

public class StorageMetadata {

    private final Uri downloadUrl;

    StorageMetadata(Uri downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public Uri getDownloadUrl() {
        return downloadUrl;
    }
}

/*
 * Stand-in for Firebase Storage (Firebase is not served here). Objects are kept as files under
 * firebase-storage/<bucket>/ in the files folder of the context given to
 * FirebaseApp.initializeApp, where a run can read them.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;
    private final FirebaseApp app;
    private final File root;

    private FirebaseStorage(FirebaseApp app, File root) {
        this.app = app;
        this.root = root;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null || instance.app != FirebaseApp.getInstance()) {
            FirebaseApp app = FirebaseApp.getInstance();
            instance = new FirebaseStorage(app, new File(app.getApplicationContext().getFilesDir(), "firebase-storage"));
        }
        return instance;
    }

    /** Takes a gs://bucket/path URL. */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"gs".equals(uri.getScheme())) {
            throw new IllegalArgumentException("Se esperaba una URL gs://: " + url);
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        return new StorageReference(new File(root, uri.getAuthority()), path.replaceAll("^/+", ""));
    }
}

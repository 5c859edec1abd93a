/*
 * Stand-in for the Firebase Realtime Database (Firebase is not served here). The tree is kept as
 * JSON in firebase-database.json under the files folder of the context given to
 * FirebaseApp.initializeApp, where a run can read it back.
 */
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;
    private final FirebaseApp app;
    private final File file;

    private FirebaseDatabase(FirebaseApp app, File file) {
        this.app = app;
        this.file = file;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null || instance.app != FirebaseApp.getInstance()) {
            FirebaseApp app = FirebaseApp.getInstance();
            instance = new FirebaseDatabase(app, new File(app.getApplicationContext().getFilesDir(), "firebase-database.json"));
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /**
     * Reads the whole tree from the file, sets the value and rewrites the file before the task is
     * returned, whereas the real database sends writes to its server and completes the task later.
     */
    synchronized void write(String path, Object value) throws IOException, JSONException {
        JSONObject root = file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        JSONObject node = root;
        String[] keys = path.split("/");
        for (int i = 0; i < keys.length - 1; i++) {
            JSONObject child = node.optJSONObject(keys[i]);
            if (child == null) {
                child = new JSONObject();
                node.put(keys[i], child);
            }
            node = child;
        }
        node.put(keys[keys.length - 1], value);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(root.toString(2).getBytes(StandardCharsets.UTF_8));
        }
    }
}

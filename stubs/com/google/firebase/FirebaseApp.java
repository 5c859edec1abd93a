/*
 * Stand-in for Firebase's FirebaseApp (Firebase is not served here). It keeps the application
 * context that the database and storage stand-ins write under.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }

    public static FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp no inicializada: llame a initializeApp(Context)");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}

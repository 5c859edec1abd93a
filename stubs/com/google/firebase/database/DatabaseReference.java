/*
 * Stand-in for the Firebase Realtime Database's DatabaseReference (Firebase is not served here).
 * push() makes a new unique key, in creation order; setValue stores a value, a bean as its
 * properties, at the reference's path.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicLong;

public class DatabaseReference {

    private static final AtomicLong lastPushTime = new AtomicLong();

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String childPath) {
        return new DatabaseReference(database, path + "/" + childPath);
    }

    public DatabaseReference push() {
        // Milliseconds since 1970, never repeated, so keys sort as they were made.
        long time = lastPushTime.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
        return child(String.format("-%015d", time));
    }

    public String getKey() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        try {
            database.write(path, toJson(value));
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static Object toJson(Object value) throws Exception {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value == null ? JSONObject.NULL : value;
        }
        JSONObject bean = new JSONObject();
        for (Method getter : value.getClass().getMethods()) {
            String name = getter.getName();
            if (name.startsWith("get") && name.length() > 3 && !name.equals("getClass")
                    && getter.getParameterCount() == 0 && !Modifier.isStatic(getter.getModifiers())) {
                bean.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), toJson(getter.invoke(value)));
            }
        }
        return bean;
    }
}

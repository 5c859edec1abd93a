/*
 * Stand-in for the OneSignal SDK (it needs firebase-messaging, not served here, and a push
 * server): a plain push service. init() keeps the handlers; idsAvailable answers with this
 * install's ids, made once and kept; receiveNotification is the one entry through which a push
 * reaches the app, as the push server would deliver it.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

public class OneSignal {

    private static Context context;
    private static NotificationReceivedHandler notificationReceivedHandler;

    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static Builder startInit(Context context) {
        return new Builder(context.getApplicationContext());
    }

    public static void idsAvailable(final IdsAvailableHandler handler) {
        SharedPreferences ids = context.getSharedPreferences("onesignal", Context.MODE_PRIVATE);
        if (!ids.contains("userId")) {
            ids.edit().putString("userId", UUID.randomUUID().toString())
                    .putString("registrationId", UUID.randomUUID().toString()).commit();
        }
        final String userId = ids.getString("userId", null);
        final String registrationId = ids.getString("registrationId", null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(userId, registrationId);
            }
        });
    }

    /** A push with its id and additional data, handed to the registered received handler. */
    public static void receiveNotification(String notificationID, JSONObject additionalData) {
        OSNotification notification = new OSNotification();
        notification.payload.notificationID = notificationID;
        notification.payload.additionalData = additionalData;
        if (notificationReceivedHandler != null) {
            notificationReceivedHandler.notificationReceived(notification);
        }
    }

    public static class Builder {

        private final Context context;
        private NotificationReceivedHandler receivedHandler;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {
            OneSignal.context = context;
            notificationReceivedHandler = receivedHandler;
        }
    }
}

/*
 * Stand-in for OneSignal's OSNotification (the SDK can't run here).
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {

    public final Payload payload = new Payload();

    public static class Payload {
        public String notificationID;
        public JSONObject additionalData;
    }
}

/*
 * Stand-in for OneSignal's OSNotificationOpenResult (the SDK can't run here). Nothing opens a
 * notification here.
 */
package com.onesignal;

public class OSNotificationOpenResult {
}

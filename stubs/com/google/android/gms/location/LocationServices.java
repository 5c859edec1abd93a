/*
 * Stand-in for Google Play services' LocationServices (the real client only binds to the Google
 * Play services app, which can't run here). The fused location hands on to Android's own
 * LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}

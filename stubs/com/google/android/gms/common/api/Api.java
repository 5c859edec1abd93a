/*
 * Stand-in for Google Play services' Api (the real clients only bind to the Google Play services
 * app, which can't run here): an API that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
}

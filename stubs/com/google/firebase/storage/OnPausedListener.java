/*
 * Stand-in for Firebase Storage's OnPausedListener (Firebase is not served here).
 */
package com.google.firebase.storage;

public interface OnPausedListener<ProgressT> {
    void onPaused(ProgressT snapshot);
}

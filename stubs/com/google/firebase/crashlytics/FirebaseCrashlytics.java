/*
 * Small stand-in for FirebaseCrashlytics (com.google.firebase:firebase-crashlytics), which needs a
 * Firebase project's keys and its service; written from the app's callers.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Writes what the app reports to the log under the tag "Crashlytics" instead of sending it.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }

    public void log(String message) {
        // Log refuses a null message, and the app may log a missing command output.
        Log.i(TAG, String.valueOf(message));
    }
}

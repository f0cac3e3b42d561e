/*
 * Small stand-in for Appodeal of the Appodeal SDK (com.appodeal.ads:sdk), which is not served and
 * needs its ad network; written from the app's callers.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.util.Log;

import java.util.Collections;

/**
 * An ad service without an ad network: initializing succeeds, but no interstitial ever loads, so
 * nothing is shown.
 */
public final class Appodeal {

    private static final String TAG = "Appodeal";

    public static final int INTERSTITIAL = 3;

    private static boolean sTesting;

    private Appodeal() {
    }

    public static void setTesting(boolean testing) {
        sTesting = testing;
    }

    public static void initialize(Activity activity, String appKey, int adTypes,
                                  ApdInitializationCallback callback) {
        Log.i(TAG, "initialize " + appKey + " for ad types " + adTypes + (sTesting ? " (testing)" : ""));
        if (callback != null) {
            callback.onInitializationFinished(Collections.emptyList());
        }
    }

    /**
     * With no ad network, the interstitial fails to load as soon as someone listens for it.
     */
    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        if (callbacks != null) {
            callbacks.onInterstitialFailedToLoad();
        }
    }

    /**
     * Nothing is ever loaded, so nothing is shown.
     */
    public static boolean show(Activity activity, int adTypes) {
        return false;
    }
}

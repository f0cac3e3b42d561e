/*
 * Small stand-in for InterstitialCallbacks of the Appodeal SDK (com.appodeal.ads:sdk), which is
 * not served and needs its ad network; written from the app's callers.
 */
package com.appodeal.ads;

/**
 * Events of the interstitial ad.
 */
public interface InterstitialCallbacks {

    void onInterstitialLoaded(boolean isPrecache);

    void onInterstitialFailedToLoad();

    void onInterstitialShown();

    void onInterstitialShowFailed();

    void onInterstitialClicked();

    void onInterstitialClosed();

    void onInterstitialExpired();
}

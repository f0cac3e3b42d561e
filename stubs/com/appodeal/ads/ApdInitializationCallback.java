/*
 * Small stand-in for the initialization callback of the Appodeal SDK (com.appodeal.ads:sdk), which
 * is not served and needs its ad network; written from the app's callers.
 */
package com.appodeal.ads;

import java.util.List;

/**
 * Told when Appodeal.initialize has finished, with the errors met on the way.
 */
public interface ApdInitializationCallback {

    void onInitializationFinished(List<Throwable> errors);
}

/*
 * Plain stand-in for the app store's billing service, which is not part of this build. It only
 * remembers which products count as bought. Nothing is ever bought through it: a product counts
 * as bought only after a test has called setPurchasedForTest.
 */
package store;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class Store {
    private static final Set<String> sPurchased = new HashSet<>();

    private Store() {
    }

    /**
     * The store's answer to whether the product has been bought.
     */
    public static synchronized boolean isPurchased(String sku) {
        return sPurchased.contains(sku);
    }

    /**
     * Starts a purchase of the product and returns whether the store answers it as paid. The
     * stand-in charges nothing and buys nothing, so it answers unpaid unless a test marked the
     * product as bought.
     */
    public static synchronized boolean purchase(Activity activity, String sku) {
        return sPurchased.contains(sku);
    }

    /**
     * Only for tests: makes the store answer the product as bought or not bought.
     */
    public static synchronized void setPurchasedForTest(String sku, boolean purchased) {
        if (purchased) {
            sPurchased.add(sku);
        } else {
            sPurchased.remove(sku);
        }
    }
}

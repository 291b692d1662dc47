/*
 * Forwards to PriceTestManager under two sets of names. getCachedData and getStoredValue both read
 * the test group, fetchData and fetchAndStore both create it, and applyCachedData and refresh both
 * renew it. Each call passes the context straight through and keeps no state of its own.
 */
package app.store.service.pricing;

import android.content.Context;

import app.core.feature.pricing.PriceTestManager;

/**
 * The order summary's and account's names for PriceTestManager: the device's test group, joined
 * once and renewed afterwards.
 */
public class PriceTestHelper {

    public static String getCachedData(Context context) {
        return PriceTestManager.getTestGroup(context);
    }

    public static void fetchData(Context context) {
        PriceTestManager.createTestGroup(context);
    }

    public static void applyCachedData(Context context) {
        PriceTestManager.refreshTestGroup(context);
    }

    public static String getStoredValue(Context context) {
        return PriceTestManager.getTestGroup(context);
    }

    public static void fetchAndStore(Context context) {
        PriceTestManager.createTestGroup(context);
    }

    public static void refresh(Context context) {
        PriceTestManager.refreshTestGroup(context);
    }
}

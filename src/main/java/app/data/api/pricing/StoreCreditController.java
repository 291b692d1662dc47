package app.data.api.pricing;

import android.content.Context;

import app.core.feature.pricing.PriceTestManager;

/**
 * The search results' names for PriceTestManager (price testing, not store credit).
 */
public class StoreCreditController {

    public static String getCachedData(Context context) {
        return PriceTestManager.getTestGroup(context);
    }

    public static void loadData(Context context) {
        PriceTestManager.createTestGroup(context);
    }

    public static void reloadData(Context context) {
        PriceTestManager.refreshTestGroup(context);
    }
}

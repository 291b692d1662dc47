package app.core.data.credit;

import android.content.Context;

import app.core.feature.pricing.PriceTestManager;

/**
 * The product page's names for PriceTestManager (price testing, not store credit).
 */
public class StoreCreditHelper {

    public static String getStoredCredit(Context context) {
        return PriceTestManager.getTestGroup(context);
    }

    public static void loadStoreCredit(Context context) {
        PriceTestManager.createTestGroup(context);
    }

    public static void refreshStoreCredit(Context context) {
        PriceTestManager.refreshTestGroup(context);
    }
}

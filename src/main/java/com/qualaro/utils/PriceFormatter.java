package com.qualaro.utils;

import com.qualaro.robin.storage.Prefs;

import org.json.JSONObject;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import app.core.model.FeatureFlags;

/**
 * Prices and discounts as shown to the customer.
 *
 * A price is written into the currency format in use, a Shopify-style money format such as
 * "Rs. {{amount}}" or "${{amount_no_decimals}}": the one of the country the customer picked
 * (prefs "selected_currency_format"), else the store's "currency_format" setting, else the bare
 * amount.
 */
public class PriceFormatter {

    private static final String AMOUNT = "{{amount}}";
    private static final String AMOUNT_NO_DECIMALS = "{{amount_no_decimals}}";

    /** The price in the currency format, with two decimals. A null price counts as 0. */
    public static String formatPrice(Float price) {
        return formatPrice(price, false);
    }

    /**
     * The price in the currency format; decimalDisabled (a product list setting) rounds it to a
     * whole amount. Example: 1234.5 in "Rs. {{amount}}" gives "Rs. 1,234.50", or "Rs. 1,235"
     * without decimals.
     */
    public static String formatPrice(Float price, boolean decimalDisabled) {
        return format(price == null ? 0f : price, decimalDisabled, currencyFormat());
    }

    /** The amount written into a money format; a format without a placeholder gives the bare amount. */
    static String format(float value, boolean decimalDisabled, String currencyFormat) {
        boolean noDecimals = decimalDisabled || currencyFormat.contains(AMOUNT_NO_DECIMALS);
        DecimalFormat decimalFormat = new DecimalFormat(noDecimals ? "#,##0" : "#,##0.00",
                DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        String amount = decimalFormat.format(value);
        if (currencyFormat.contains(AMOUNT_NO_DECIMALS)) return currencyFormat.replace(AMOUNT_NO_DECIMALS, amount);
        if (currencyFormat.contains(AMOUNT)) return currencyFormat.replace(AMOUNT, amount);
        return amount;
    }

    /** A discount badge, the percentage rounded to a whole number: 19.6 gives "20% OFF". */
    public static String formatDiscount(Float percent) {
        return Math.round(percent == null ? 0f : percent) + "% OFF";
    }

    private static String currencyFormat() {
        String selected = Prefs.getString("selected_currency_format");
        if (selected != null && !selected.isEmpty()) return selected;
        JSONObject root = FeatureFlags.rootJson;
        return root == null ? "" : root.optString("currency_format", "");
    }
}

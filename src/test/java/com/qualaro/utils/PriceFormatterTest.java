/*
 * Checks PriceFormatter: amounts get thousands separators and two decimals and go into the store's
 * money format where {{amount}} stands, and discounts become whole percentages.
 */
package com.qualaro.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PriceFormatterTest {

    @Test
    public void theAmountGoesIntoTheStoresMoneyFormatWithTwoDecimals() {
        assertEquals("Rs. 1,234.50", PriceFormatter.format(1234.5f, false, "Rs. {{amount}}"));
        assertEquals("$19.99", PriceFormatter.format(19.99f, false, "${{amount}}"));
    }

    @Test
    public void decimalsGoWhenTheListSaysSoOrTheFormatHasNone() {
        // Passing true rounds 1234.5 to 1,235, and the {{amount_no_decimals}} format rounds 1199.6
        // to 1,200.
        assertEquals("Rs. 1,235", PriceFormatter.format(1234.5f, true, "Rs. {{amount}}"));
        assertEquals("¥1,200", PriceFormatter.format(1199.6f, false, "¥{{amount_no_decimals}}"));
    }

    @Test
    public void withoutAFormatOnlyTheAmountIsShown() {
        // A format that is empty or has no placeholder gives the formatted number alone.
        assertEquals("1,000,000.00", PriceFormatter.format(1000000f, false, ""));
        assertEquals("0.00", PriceFormatter.format(0f, false, "plain"));
    }

    @Test
    public void aDiscountIsAWholePercentage() {
        // 19.6 rounds to 20, and null counts as 0.
        assertEquals("20% OFF", PriceFormatter.formatDiscount(19.6f));
        assertEquals("0% OFF", PriceFormatter.formatDiscount(null));
    }
}

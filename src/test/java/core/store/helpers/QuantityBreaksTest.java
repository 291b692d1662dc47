/*
 * Tests QuantityBreaks.findVariant, which these tests expect to pick a variant for a cart line.
 * The variant comes from the line's catalogue product and is the highest quantity tier the line's
 * count reaches. The fixture is one "shirt" product whose tier variants repeat the plain option
 * title with "3+" or "5+" after each value. Cart lines point at it by productID and name their
 * options by title. QuantityBreaks.appliesToAll is static state shared by every test, so each test
 * starts from its false default.
 */
package core.store.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.core.model.ProductVariant;
import app.data.model.Product;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuantityBreaksTest {

    /**
     * Only id, title and price are set, since these are the fields the tests compare or tier on.
     */
    private static ProductVariant variant(String id, String title, float price) {
        ProductVariant variant = new ProductVariant();
        variant.variantId = id;
        variant.variantTitle = title;
        variant.sellingPrice = price;
        return variant;
    }

    /**
     * Red has tiers at 3 (18) and 5 (15) and Blue only at 3 (18), so the two colours reach
     * different top tiers.
     */
    private static Product shirt() {
        Product product = new Product();
        product.productID = "shirt";
        product.variants.addAll(Arrays.asList(
                variant("red-m", "Red / M", 20f),
                variant("red-m-3", "Red 3+ / M 3+", 18f),
                variant("red-m-5", "Red 5+ / M 5+", 15f),
                variant("blue-m", "Blue / M", 20f),
                variant("blue-m-3", "Blue 3+ / M 3+", 18f)));
        return product;
    }

    /**
     * Cart lines reuse the catalogue product's id and carry only the chosen option title and the
     * count.
     */
    private static Product line(String optionTitle, int quantity) {
        Product line = new Product();
        line.productID = "shirt";
        line.optionTitle = optionTitle;
        line.quantity = quantity;
        return line;
    }

    /**
     * appliesToAll is static, so a test that sets it true would otherwise change the outcome of
     * tests run after it in the same JVM.
     */
    @After
    public void reset() {
        QuantityBreaks.appliesToAll = false;
    }

    @Test
    public void aLineGetsTheHighestTierItsQuantityReaches() {
        List<Product> catalogue = Collections.singletonList(shirt());
        Product line = line("Red / M", 1);
        List<Product> cart = Collections.singletonList(line);

        // A count of 1 is below the first tier, so the plain variant is expected.
        assertEquals("red-m", QuantityBreaks.findVariant(catalogue, cart, line).variantId);
        line.quantity = 4;
        // A count of 4 reaches the 3+ tier but not 5+, so red-m-3 is expected.
        assertEquals("red-m-3", QuantityBreaks.findVariant(catalogue, cart, line).variantId);
        line.quantity = 9;
        // A count of 9 passes both tiers, and the higher one, 5+, wins.
        assertEquals("red-m-5", QuantityBreaks.findVariant(catalogue, cart, line).variantId);
        // a line already repriced keeps its options: back to 2 it is the plain variant again
        line.optionTitle = "Red 5+ / M 5+";
        line.quantity = 2;
        assertEquals("red-m", QuantityBreaks.findVariant(catalogue, cart, line).variantId);
    }

    @Test
    public void appliedToAllTheProductsLinesCountTogether() {
        List<Product> catalogue = Collections.singletonList(shirt());
        Product red = line("Red / M", 2);
        Product blue = line("Blue / M", 1);
        List<Product> cart = Arrays.asList(red, blue);

        // By default lines count alone, so blue's 1 stays plain even though the cart holds 3
        // shirts.
        assertEquals("blue-m", QuantityBreaks.findVariant(catalogue, cart, blue).variantId);
        QuantityBreaks.appliesToAll = true;
        // With the flag on, red's 2 and blue's 1 make 3, which reaches Blue's only tier.
        assertEquals("blue-m-3", QuantityBreaks.findVariant(catalogue, cart, blue).variantId);
        // Red gets the same combined 3, which is short of its 5+ tier.
        assertEquals("red-m-3", QuantityBreaks.findVariant(catalogue, cart, red).variantId);
    }

    @Test
    public void noVariantWithoutTheProductOrItsOptions() {
        // Green / S matches no variant title of the shirt, so null is expected rather than a
        // fallback variant.
        Product line = line("Green / S", 3);
        assertNull(QuantityBreaks.findVariant(Collections.singletonList(shirt()), Collections.singletonList(line), line));
        // With an empty catalogue the line's product can't be found at all.
        assertNull(QuantityBreaks.findVariant(Collections.<Product>emptyList(), Collections.singletonList(line), line));
    }
}

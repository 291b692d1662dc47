/*
 * Checks CartHelper's cart over a DatabaseHelper built on the Robolectric application: one line
 * per product id and variant, a badge count that sums quantities, quantity updates, and the cart
 * limit read from FeatureFlags. The cart is cleared before each test and the static limit is
 * switched off after it, so no test sees another's lines or limit.
 */
package com.qualaro.robin.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.model.FeatureFlags;
import app.data.model.Product;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CartHelperTest {

    private DatabaseHelper db;

    @Before
    public void openCart() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        CartHelper.clearCart(db);
    }

    @After
    public void resetLimit() {
        FeatureFlags.restrictCartLimitEnabled = false;
        FeatureFlags.restricted_cart_limit = 0;
    }

    /**
     * Only the id, variant and quantity are set; with quantity 0 the result serves as a lookup
     * key.
     */
    private static Product line(String productId, String variant, int quantity) {
        Product product = new Product();
        product.productID = productId;
        product.optionString = variant;
        product.quantity = quantity;
        return product;
    }

    @Test
    public void eachVariantIsItsOwnLineAndTheBadgeCountsItems() {
        assertTrue(CartHelper.addToCart(line("p1", "v1", 2), db, null));
        assertTrue(CartHelper.addToCart(line("p1", "v2", 1), db, null));
        assertTrue(CartHelper.addToCart(line("p2", "", 3), db, null));

        assertTrue(CartHelper.isInCart(line("p1", "v2", 0), db));
        assertFalse(CartHelper.isInCart(line("p1", "v3", 0), db));
        assertEquals(2, CartHelper.getCartQuantity(line("p1", "v1", 0), db));
        // The badge adds quantities, not lines: 2 + 1 + 3 = 6.
        assertEquals(Integer.valueOf(6), CartHelper.getCartCount(db));

        // adding again sets the line's quantity instead of adding a line
        CartHelper.addToCart(line("p2", "", 4), db, null);
        assertEquals(3, CartHelper.getCartProducts(db, "").size());
        // p2 goes from 3 to 4, giving 2 + 1 + 4 = 7; removing p1/v1 then leaves 1 + 4 = 5.
        assertEquals(Integer.valueOf(7), CartHelper.getCartCount(db));

        CartHelper.removeFromCart(line("p1", "v1", 0));
        assertEquals(Integer.valueOf(5), CartHelper.getCartCount(db));
    }

    @Test
    public void theRestrictedCartLimitStopsAddsAndIncreases() {
        FeatureFlags.restrictCartLimitEnabled = true;
        // With a limit of 3, adding 4 is refused and stores nothing, and adding 2 is accepted.
        // Raising it to 3 reaches the limit, and 4 is then refused, leaving 3.
        FeatureFlags.restricted_cart_limit = 3;

        assertFalse(CartHelper.addToCart(line("p1", "", 4), db, null));
        assertFalse(CartHelper.isInCart(line("p1", "", 0), db));

        assertTrue(CartHelper.addToCart(line("p1", "", 2), db, null));
        assertFalse(CartHelper.isCartLimitReached(line("p1", "", 0)));
        assertTrue(CartHelper.updateQuantity(line("p1", "", 3)));
        assertTrue(CartHelper.isCartLimitReached(line("p1", "", 0)));
        assertFalse(CartHelper.updateQuantity(line("p1", "", 4)));
        assertEquals(3, CartHelper.getCartQuantity(line("p1", "", 0), db));
    }

    @Test
    public void aLineUpdatedToNoQuantityLeavesTheCart() {
        CartHelper.addToCart(line("p1", "v1", 2), db, null);
        // Updating a line to quantity 0 removes it.
        CartHelper.updateCartItem(line("p1", "v1", 0));
        assertFalse(CartHelper.isInCart(line("p1", "v1", 0), db));
    }
}

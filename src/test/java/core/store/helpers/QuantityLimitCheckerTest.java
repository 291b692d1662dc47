/*
 * Tests QuantityLimitChecker. These tests expect allowedQuantity(product, entered, held elsewhere)
 * to keep a count within the product's min and max inventory and round it to its multiple,
 * counting what other combined lines already hold. They expect totalQuantity to add up the
 * product's combined lines in a cart.
 */
package core.store.helpers;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import app.data.model.Product;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuantityLimitCheckerTest {

    /**
     * A null argument leaves that limit unset; the first test passes a null multiple and expects
     * no rounding.
     */
    private static Product product(Integer min, Integer max, Integer multiple) {
        Product product = new Product();
        product.productID = "p";
        product.min_inventory_quantity = min;
        product.max_inventory_quantity = max;
        product.multiple = multiple;
        return product;
    }

    @Test
    public void anEnteredQuantityIsKeptBetweenMinAndMax() {
        Product product = product(2, 10, null);
        assertEquals(5, QuantityLimitChecker.allowedQuantity(product, 5, 0));
        // 25 is over the max of 10 and falls to 10; 1 is under the min of 2 and rises to 2.
        assertEquals(10, QuantityLimitChecker.allowedQuantity(product, 25, 0));
        assertEquals(2, QuantityLimitChecker.allowedQuantity(product, 1, 0));
    }

    @Test
    public void aMultipleRoundsDownAndUpToReachTheMinimum() {
        Product product = product(6, 20, 6);
        // 13 rounds down to 12, 25 ends at 18 (the largest multiple of 6 within the max of 20),
        // and 2 rises to the min of 6.
        assertEquals(12, QuantityLimitChecker.allowedQuantity(product, 13, 0));
        assertEquals(18, QuantityLimitChecker.allowedQuantity(product, 25, 0));
        assertEquals(6, QuantityLimitChecker.allowedQuantity(product, 2, 0));
    }

    @Test
    public void combinedLinesShareTheLimits() {
        Product red = product(4, 10, null);
        red.combine = true;
        red.quantity = 3;
        Product blue = product(4, 10, null);
        blue.combine = true;
        blue.quantity = 6;
        // Both lines set combine, so their counts add up: 3 + 6 = 9.
        assertEquals(9, QuantityLimitChecker.totalQuantity(red, Arrays.asList(red, blue)));
        // blue already holds 6 of the 10
        assertEquals(4, QuantityLimitChecker.allowedQuantity(red, 8, 6));
        // A cart of red alone totals just red's own 3.
        assertEquals(3, QuantityLimitChecker.totalQuantity(red, Arrays.asList(red)));
    }
}

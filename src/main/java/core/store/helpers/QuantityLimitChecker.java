package core.store.helpers;

import android.app.Activity;
import android.app.AlertDialog;

import com.qualaro.robin.storage.CartHelper;
import com.qualaro.widget.verticallist.cart.CartAdapter;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.model.FeatureFlags;
import app.data.model.Product;

/**
 * Minmaxify rules of the cart: a product's quantity stays between its min_inventory_quantity and
 * max_inventory_quantity and, with a multiple, is a multiple of it. Lines of a "combine" product
 * count together. Breaking a rule shows the store's minmaxify alert.
 */
public class QuantityLimitChecker {

    /**
     * Checks a plus or minus tap on a line. True lets the cart change the quantity by one as
     * usual; false means the change was refused (with the alert) or done here: a product sold in
     * multiples moves by its multiple, and leaves the cart when that would bring it to zero.
     */
    public boolean validateQuantityChange(Product product, int enteredQuantity, int position, List<Product> cartItems,
                                          String action, AtomicInteger delta, AtomicBoolean frozen,
                                          CartAdapter.CartActionListener listener, Activity activity) {
        int step = stepOf(product);
        int change = "minus".equals(action) ? -step : step;
        delta.set(step);
        int total = totalQuantity(product, cartItems) + change;
        Integer max = product.getMax_inventory_quantity();
        Integer min = product.getMin_inventory_quantity();
        if (change > 0 && max != null && total > max) {
            alert(activity, FeatureFlags.minMaxifyCombineProductMaximumAlertMsg, product, "{{ProductMaxQuantity}}", max);
            return false;
        }
        int lineQuantity = quantityOf(product) + change;
        if (change < 0 && lineQuantity <= 0) {
            listener.onRemoveProduct(product, position);
            return false;
        }
        if (change < 0 && min != null && total < min) {
            alert(activity, FeatureFlags.minMaxifyCombineProductMinimumAlertMsg, product, "{{ProductMinQuantity}}", min);
            return false;
        }
        if (step == 1) return true;
        product.setQuantity(lineQuantity);
        CartHelper.updateCartItem(product);
        listener.onCartChanged(cartItems);
        return false;
    }

    /** Sets a typed quantity on the line, brought within the product's rules (with the alert). */
    public void applyEnteredQuantity(Product product, int enteredQuantity, List<Product> cartItems, Activity activity) {
        int others = totalQuantity(product, cartItems) - quantityOf(product);
        int quantity = allowedQuantity(product, enteredQuantity, others);
        if (quantity != enteredQuantity) {
            Integer max = product.getMax_inventory_quantity();
            Integer min = product.getMin_inventory_quantity();
            if (max != null && enteredQuantity + others > max) {
                alert(activity, FeatureFlags.minMaxifyCombineProductMaximumAlertMsg, product, "{{ProductMaxQuantity}}", max);
            } else if (min != null && enteredQuantity + others < min) {
                alert(activity, FeatureFlags.minMaxifyCombineProductMinimumAlertMsg, product, "{{ProductMinQuantity}}", min);
            } else {
                alert(activity, FeatureFlags.minMaxifyCombineProductMultipleAlertMsg, product, "{{ProductQuantityMultiple}}", stepOf(product));
            }
        }
        product.setQuantity(quantity);
    }

    /**
     * The quantity closest to the entered one that keeps the rules, given the quantity the
     * product's other combined lines hold: at most max, a multiple of the multiple (rounded
     * down, then up to reach min), at least min and at least one step.
     */
    public static int allowedQuantity(Product product, int entered, int others) {
        int step = stepOf(product);
        Integer max = product.getMax_inventory_quantity();
        Integer min = product.getMin_inventory_quantity();
        int quantity = entered;
        if (max != null && quantity + others > max) quantity = max - others;
        quantity = quantity / step * step;
        if (min != null && quantity + others < min) {
            quantity = min - others;
            quantity = (quantity + step - 1) / step * step;
        }
        return Math.max(quantity, step);
    }

    /** The line's quantity, or with "combine" the quantity of all the product's combine lines. */
    static int totalQuantity(Product product, List<Product> cartItems) {
        if (product.getCombine() == null || cartItems == null) return quantityOf(product);
        int total = 0;
        for (Product line : cartItems) {
            if (line.getCombine() != null && line.productID.equals(product.productID)) total += quantityOf(line);
        }
        return total;
    }

    private static int stepOf(Product product) {
        Integer multiple = product.getMultiple();
        return multiple != null && multiple > 0 ? multiple : 1;
    }

    private static int quantityOf(Product product) {
        return product.quantity == null ? 0 : product.quantity;
    }

    private static void alert(Activity activity, String template, Product product, String placeholder, int value) {
        if (activity == null || template == null) return;
        String message = template.replace("{{ProductName}}", product.getName()).replace(placeholder, String.valueOf(value));
        new AlertDialog.Builder(activity)
                .setTitle(FeatureFlags.minMaxifyAlertTitleMsg)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

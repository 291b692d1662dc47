package model;

/**
 * The order being checked out, shared by the cart, address, summary and browser screens (also
 * reached as FeatureFlags.getCurrentOrder()).
 */
public class AppState {

    private static Order currentOrder;

    public static Order getCurrentOrder() {
        if (currentOrder == null) {
            currentOrder = new Order();
        }
        return currentOrder;
    }

    /** Starts the next checkout from an empty order. */
    public static void clear() {
        currentOrder = null;
    }
}

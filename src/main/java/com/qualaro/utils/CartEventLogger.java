package com.qualaro.utils;

import android.content.Context;

import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.data.model.Product;

/**
 * Product events for the store's own analytics (most added to cart, most wished for, top sold):
 * each event is queued and the queue is posted to the maker's API (POST /v4/analytics/events,
 * {"events": [...]}) when a caller flushes it, when a wishlist or empty-cart event comes, or once
 * it holds BATCH_SIZE events. While offline the events wait for the next flush. Adding to the cart
 * also goes to Growlytics when the store switches it on.
 */
public class CartEventLogger {

    static final int BATCH_SIZE = 10;

    private static final List<JSONObject> pending = new ArrayList<>();
    private static String userEmail = "";
    private static String collectionId = "";

    /** The signed-in customer's email, sent with the events that follow. */
    public static void setUserEmail(String email) {
        userEmail = email == null ? "" : email;
    }

    /** The collection being browsed, sent with the events that follow. */
    public static void setCollectionId(String id) {
        collectionId = id == null ? "" : id;
    }

    public static void logAddToCart(Product product) {
        if (FeatureFlags.GrowlyticsEnabled) new GrowlyticsTracker().trackAddToCart(product);
        add("add_to_cart", product);
    }

    public static void logRemoveFromCart(Product product) {
        add("remove_from_cart", product);
    }

    /** The product's quantity in the cart changed. */
    public static void logCartUpdate(Product product) {
        add("cart_update", product);
    }

    /** The cart changed on a list screen: the queued cart events go out now. */
    public static void logCartUpdate(Context context) {
        flush(context);
    }

    /** A product of a completed order. */
    public static void logOrderedItem(Product product) {
        add("ordered", product);
    }

    public static void logAddToWishlist(Product product, Context context) {
        add("add_to_wishlist", product);
        flush(context);
    }

    public static void logRemoveFromWishlist(Product product, Context context) {
        add("remove_from_wishlist", product);
        flush(context);
    }

    /** The cart became empty. */
    public static void logEmptyCart(Context context) {
        synchronized (pending) {
            pending.add(event("empty_cart", null));
        }
        flush(context);
    }

    /** Posts the queued events now, unless the device is offline. */
    public static void flush(Context context) {
        if (context != null && !StoreUiHelper.isNetworkAvailable(context)) return;
        final List<JSONObject> batch;
        synchronized (pending) {
            if (pending.isEmpty()) return;
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        JSONObject body = new JSONObject();
        try {
            body.put("events", new JSONArray(batch));
        } catch (Exception e) {
            return;
        }
        ApiClient.postJson(AppConfig.BASE_API_URL + "/v4/analytics/events?appid=" + AppConfig.APP_ID, body, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onError(String errorMessage) {
                // Kept for the next flush
                synchronized (pending) {
                    pending.addAll(0, batch);
                }
            }
        });
    }

    private static void add(String type, Product product) {
        boolean full;
        synchronized (pending) {
            pending.add(event(type, product));
            full = pending.size() >= BATCH_SIZE;
        }
        if (full) flush(null);
    }

    /** One event: its type, the product (id, handle, name, quantity, price) and the context fields. */
    static JSONObject event(String type, Product product) {
        JSONObject event = new JSONObject();
        try {
            event.put("event", type);
            event.put("time", System.currentTimeMillis());
            event.put("device_id", FeatureFlags.deviceId);
            event.put("email", userEmail);
            event.put("collection_id", collectionId);
            if (product != null) {
                event.put("product_id", product.getProductID());
                event.put("handle", product.handle);
                event.put("name", product.getName());
                event.put("quantity", product.getQuantity() == null ? 0 : product.getQuantity());
                event.put("price", product.getSellingPrice() == null ? 0 : product.getSellingPrice());
            }
        } catch (Exception ignored) {
        }
        return event;
    }
}

/*
 * Sends the signed-in customer's wishlist changes to the backend and reads the list back. Every
 * add and remove entry point funnels into change, which builds a JSON body from the current
 * UserSession and posts it to /v4/wishlist/add or /v4/wishlist/remove. fetchWishlist issues a GET
 * and turns the "products" array into Product objects. With no signed-in user, each call reports
 * failure at once and sends nothing.
 */
package services;

import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ProductParser2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.core.model.AppConfig;
import app.core.model.UserSession;
import app.data.model.Product;

/**
 * The signed-in customer's wishlist kept by the store's backend (/v4/wishlist), beside the local
 * one of CartHelper.
 */
public class WishlistApi {

    public interface Callback {
        void success();

        void failure();
    }

    public interface RemoveCallback {
        void success();

        void failure();
    }

    public interface WishlistCallback {
        void onSuccess(ArrayList<Product> products, String shareText);

        void onFailure();
    }

    /** Adds a product (and variant, when given) to the customer's wishlist. */
    public static void addItem(String productId, String variantId, final Callback callback) {
        // The method references adapt the Callback's two methods to Runnables, which lets change
        // serve Callback and RemoveCallback alike.
        change("add", productId, variantId, callback::success, callback::failure);
    }

    /**
     * Same request and callbacks as addItem.
     */
    public static void addToWishlist(String productId, String variantId, Callback callback) {
        addItem(productId, variantId, callback);
    }

    public static void removeItem(String productId, String variantId, final Callback callback) {
        change("remove", productId, variantId, callback::success, callback::failure);
    }

    public static void removeFromWishlist(String productId, String variantId, Callback callback) {
        removeItem(productId, variantId, callback);
    }

    /**
     * Same request as removeItem, reported through a RemoveCallback instead.
     */
    public static void removeProduct(String productId, String variantId, final RemoveCallback callback) {
        change("remove", productId, variantId, callback::success, callback::failure);
    }

    /** The customer's wishlist and the text that shares it. */
    public static void fetchWishlist(final WishlistCallback callback) {
        UserSession user = UserSession.getCurrentUser();
        if (user == null) {
            callback.onFailure();
            return;
        }
        String url = AppConfig.BASE_API_URL + "/v4/wishlist?appid=" + AppConfig.APP_ID + "&customer_id=" + user.id;
        ApiClient.get(url, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A missing "products" key is parsed as an empty array, so an empty wishlist
                    // still succeeds with an empty list.
                    JSONArray items = response.optJSONArray("products");
                    ArrayList<Product> products = new ArrayList<>(
                            ProductParser2.parseProducts(items == null ? new JSONArray() : items, null));
                    // share_text is "" when the response lacks it.
                    callback.onSuccess(products, response.optString("share_text"));
                } catch (Exception e) {
                    // Any exception while parsing or inside the caller's onSuccess ends in
                    // onFailure instead of escaping the network callback.
                    e.printStackTrace();
                    callback.onFailure();
                }
            }

            @Override
            public void onError(String error) {
                callback.onFailure();
            }
        });
    }

    /**
     * action becomes the last path segment; the shown callers pass "add" or "remove".
     */
    private static void change(String action, String productId, String variantId, final Runnable success, final Runnable failure) {
        UserSession user = UserSession.getCurrentUser();
        if (user == null) {
            failure.run();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("customer_id", user.id);
            body.put("email", user.email);
            body.put("product_id", productId);
            // variant_id is left out of the body when null, so only the product is named.
            if (variantId != null) body.put("variant_id", variantId);
        } catch (Exception e) {
            // A failed put reports failure without sending the request.
            failure.run();
            return;
        }
        ApiClient.postJson(AppConfig.BASE_API_URL + "/v4/wishlist/" + action + "?appid=" + AppConfig.APP_ID, body,
                new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The response body is not read; any successful reply counts as done.
                        success.run();
                    }

                    @Override
                    public void onError(String error) {
                        failure.run();
                    }
                });
    }
}

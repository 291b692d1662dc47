package com.qualaro.robin.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qualaro.robin.http.HttpJsonClient;
import com.qualaro.robin.kotlin.data.prefs.PrefsStore;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.core.model.UserSession;
import app.data.model.Product;
import model.Notification;
import model.Order;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import store.core.model.ProductReview;

/**
 * The calls to the maker's REST API (AppConfig.BASE_API_URL) that the screens make themselves.
 *
 * Requests to the maker's API carry the Authorization header StoreUiHelper.createBearerToken
 * builds, unless the caller gives its own headers. Callbacks run on the main thread. The methods
 * that answer a JSONObject directly block, and are called from background tasks; they answer null
 * when the request fails.
 *
 * Product lists come from GET /v1/products, which selects the products by ids, productID,
 * product_handle, category_id, vendor, collection or q (a search), pages them with page, filter,
 * sort and cursor, and answers {"products": [...], "cursor": ..., "hasNextPage": ...}.
 */
public class ApiClient {

    private static final String TAG = "ApiClient";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Answers the products of fetchProducts: in the order of the asked ids, and as the server sent them. */
    public interface ProductListCallback {
        void onProductsLoaded(List<Product> products, List<Product> list);
    }

    /** Answers the product of fetchProductDetails. */
    public interface ProductCallback {
        void onProductLoaded(Product product);
    }

    /**
     * Answers the JSON of checkZipcode. A failed request answers {"status": "error", "message": ...},
     * so the caller always hears back.
     */
    public static class JsonResponseCallback {
        public void onResponse(JSONObject response) {
            Log.d(TAG, "response " + response);
        }
    }

    private interface Parser<T> {
        T parse(String body) throws Exception;
    }

    // ---------------------------------------------------------------- plain requests

    public static void get(String url, ApiCallback<JSONObject> callback) {
        get(url, null, callback);
    }

    public static void get(String url, JSONObject headers, ApiCallback<JSONObject> callback) {
        enqueue(request(url, headers, "GET").get().build(), ApiClient::toJson, callback);
    }

    /** POSTs body as JSON and answers the JSON the server sends back. */
    public static void postJson(String url, JSONObject body, ApiCallback<JSONObject> callback) {
        postJson(url, null, body, callback);
    }

    public static void postJson(String url, JSONObject headers, JSONObject body, ApiCallback<JSONObject> callback) {
        enqueue(request(url, headers, "POST").post(jsonBody(body)).build(), ApiClient::toJson, callback);
    }

    /** POSTs body as JSON and answers the server's "message" (or the whole answer when it has none). */
    public static void post(String url, JSONObject body, JSONObject headers, ApiCallback<String> callback) {
        enqueue(request(url, headers, "POST").post(jsonBody(body)).build(), ApiClient::messageOf, callback);
    }

    // ---------------------------------------------------------------- store

    /**
     * The store's settings (/v2/storedata) in the app's language, and for the country the customer
     * picked on the onboarding page when there is one. The address is made when the request starts.
     */
    public static void fetchAppConfig(ApiCallback<JSONObject> callback) {
        new Thread(() -> {
            String url = AppConfig.BASE_API_URL + "/v2/storedata?appid=" + encode(AppConfig.APP_ID)
                    + "&version=" + encode(AppConfig.QUALARO_VERSION)
                    + "&language_code=" + encode(StringUtils.getLanguageCode());
            String country = String.valueOf(PrefsStore.INSTANCE.get("ONBOARDING_PAGE_SELECTED_COUNTRY_CODE", ""));
            if (!country.isEmpty()) url += "&country_code=" + encode(country);
            get(url, callback);
        }).start();
    }

    /** The store's push notifications, newest first. */
    public static void getNotifications(ApiCallback<? super List<Notification>> callback) {
        String url = AppConfig.BASE_API_URL + "/getNotifications?appid=" + encode(AppConfig.APP_ID);
        enqueue(request(url, null, "GET").get().build(), body -> {
            List<Notification> notifications = new ArrayList<>();
            JSONArray data = toJson(body).optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                notifications.add(new Notification(item.optString("title"), item.optString("message"),
                        item.optString("image"), item.optString("type"), item.optString("value"), item.optString("date")));
            }
            return notifications;
        }, callback);
    }

    // ---------------------------------------------------------------- customer

    /** The customer's orders (/v3/get_orders), newest first. userId is the customer's Shopify id. */
    public static void getCustomerOrders(String userId, ApiCallback<List<Order>> callback) {
        String url = AppConfig.BASE_API_URL + "/v3/get_orders?appid=" + encode(AppConfig.APP_ID)
                + "&customer_id=" + encode(StoreUiHelper.extractCustomerId(userId));
        enqueue(request(url, null, "GET").get().build(), body -> parseOrders(toJson(body)), callback);
    }

    /** Reads the signed-in customer's reward points (Rewardify or Flits) into the session. */
    public static void syncRewards() {
        final UserSession user = UserSession.getCurrentUser();
        if (user == null) return;
        String url = AppConfig.BASE_API_URL + "/v1/get_store_credits?appid=" + encode(AppConfig.APP_ID)
                + "&customer_id=" + encode(StoreUiHelper.extractCustomerId(user.id));
        get(url, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                if (result.has("current_points")) {
                    user.currentRewardPoints = (float) result.optDouble("current_points", 0);
                }
            }

            @Override
            public void onError(String errorMessage) {
                Log.w(TAG, "reward points not synced: " + errorMessage);
            }
        });
    }

    // ---------------------------------------------------------------- checkout

    /** Tells the maker's API that the customer completed the web checkout with this id. */
    public static void setCheckoutId(String checkoutId) {
        reportOrder(checkoutId, "");
    }

    /** Tells the maker's API which Shopify order the current checkout became. */
    public static void handleOrderResponse(String orderId) {
        reportOrder(FeatureFlags.getCurrentOrder().checkoutID, orderId);
    }

    private static void reportOrder(String checkoutId, String orderId) {
        try {
            JSONObject body = new JSONObject()
                    .put("appid", AppConfig.APP_ID)
                    .put("checkout_id", checkoutId)
                    .put("order_id", orderId)
                    .put("device_id", FeatureFlags.deviceId)
                    .put("customer_id", UserSession.getCurrentUser() == null ? "" : UserSession.getCurrentUser().id);
            postJson(AppConfig.BASE_API_URL + "/v1/order_placed?appid=" + encode(AppConfig.APP_ID), body, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                }

                @Override
                public void onError(String errorMessage) {
                    Log.w(TAG, "order not reported: " + errorMessage);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Whether the store delivers to a zip code; params is the JSON text of {appid, check_type, zipcode}. */
    public static void checkZipcode(String params, final JsonResponseCallback callback) {
        JSONObject body;
        try {
            body = new JSONObject(params);
        } catch (Exception e) {
            body = new JSONObject();
        }
        postJson(AppConfig.BASE_API_URL + "/v1/check_zipcode?appid=" + encode(AppConfig.APP_ID), body, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                callback.onResponse(result);
            }

            @Override
            public void onError(String errorMessage) {
                JSONObject error = new JSONObject();
                try {
                    error.put("status", "error").put("message", errorMessage);
                } catch (Exception ignored) {
                }
                callback.onResponse(error);
            }
        });
    }

    // ---------------------------------------------------------------- catalogue (blocking)

    /** A search; suggestions asks for the type-ahead extras (keywords, collections, articles, pages). */
    public static JSONObject searchProducts(String keyword, int page, String filter, String sort, String cursor, boolean suggestions) {
        return getJsonNow(productsUrl("q", keyword, page, filter, sort, cursor) + (suggestions ? "&suggestions=true" : ""));
    }

    public static JSONObject searchProducts(String keyword, int page, String filter, String sort, String cursor) {
        return searchProducts(keyword, page, filter, sort, cursor, false);
    }

    public static JSONObject fetchCategoryProducts(String categoryId, int page, String filter, String sort, String cursor) {
        return getJsonNow(productsUrl("category_id", categoryId, page, filter, sort, cursor));
    }

    public static JSONObject fetchVendorProducts(String vendor, int page, String filter, String sort, String cursor) {
        return getJsonNow(productsUrl("vendor", vendor, page, filter, sort, cursor));
    }

    /** rootValue is the query a collection link carried, passed on as root. */
    public static JSONObject fetchCollectionProducts(String handle, int page, String filter, String sort, String cursor, String rootValue) {
        return getJsonNow(productsUrl("collection", handle, page, filter, sort, cursor) + "&root=" + encode(rootValue));
    }

    /** The products with these ids ("1,2,3"), for the wishlist. */
    public static JSONObject fetchWishlistJson(String productIds) {
        return getJsonNow(productsUrl("ids", productIds, 1, "", "", ""));
    }

    /** A product by its handle (or, without one, its id). */
    public static JSONObject fetchProduct(String productHandle, String productId) {
        return getJsonNow(productsUrl("product_handle", productHandle, 1, "", "", "") + "&productID=" + encode(productId));
    }

    /** A product by id, with its variants; variantId names the variant to start on. */
    public static JSONObject fetchProductJson(String productId, String variantId) {
        return getJsonNow(productsUrl("productID", productId, 1, "", "", "") + "&variant_id=" + encode(variantId));
    }

    /** Delivery to a pincode for a product (/v1/pincode). */
    public static JSONObject getPincodeDetails(String productId, String pincode) {
        return getJsonNow(AppConfig.BASE_API_URL + "/v1/pincode?appid=" + encode(AppConfig.APP_ID)
                + "&productid=" + encode(productId) + "&pincode=" + encode(pincode));
    }

    // ---------------------------------------------------------------- catalogue (callbacks)

    /** One product; key is "productID" or "product_handle". */
    public static void fetchProduct(String key, String value, ApiCallback<Product> callback) {
        String url = productsUrl(key, value, 1, "", "", "");
        enqueue(request(url, null, "GET").get().build(), body -> {
            List<Product> products = ProductParser.parseProducts(toJson(body));
            if (products.isEmpty()) throw new IOException("Product not found");
            return products.get(0);
        }, callback);
    }

    public static void fetchProducts(String productIds, final ProductListCallback callback) {
        final String[] ids = productIds.split(",");
        fetchList(productsUrl("ids", productIds, 1, "", "", ""), new ApiCallback<List<Product>>() {
            @Override
            public void onSuccess(List<Product> list) {
                List<Product> inAskedOrder = new ArrayList<>();
                for (String id : ids) {
                    for (Product product : list) {
                        if (product.getProductID().equals(id.trim())) inAskedOrder.add(product);
                    }
                }
                callback.onProductsLoaded(inAskedOrder, list);
            }

            @Override
            public void onError(String errorMessage) {
                Log.w(TAG, "products not loaded: " + errorMessage);
            }
        });
    }

    /**
     * The full product (options, variants) of a product from a list, for the variant picker. When
     * it can't be loaded, the product as given is answered.
     */
    public static void fetchProductDetails(final Product product, final ProductCallback callback) {
        fetchProduct("productID", product.getProductID(), new ApiCallback<Product>() {
            @Override
            public void onSuccess(Product result) {
                callback.onProductLoaded(result);
            }

            @Override
            public void onError(String errorMessage) {
                callback.onProductLoaded(product);
            }
        });
    }

    /**
     * A product's reviews (/v1/reviews), answered as a Product holding the first page of reviews,
     * the number of all of them and their average rating.
     */
    public static void fetchProductReviews(String productId, ApiCallback<Product> callback) {
        String url = AppConfig.BASE_API_URL + "/v1/reviews?appid=" + encode(AppConfig.APP_ID) + "&productid=" + encode(productId);
        enqueue(request(url, null, "GET").get().build(), body -> {
            Product product = new Product();
            JSONObject json = toJson(body);
            JSONArray reviews = json.optJSONArray("reviews");
            float ratingSum = 0f;
            int rated = 0;
            for (int i = 0; reviews != null && i < reviews.length(); i++) {
                JSONObject review = reviews.getJSONObject(i);
                float rating = (float) review.optDouble("rating", 0);
                product.reviews.add(new ProductReview(review.optString("name"), review.optString("title"),
                        review.optString("description"), rating, review.optString("createdAt")));
                if (rating > 0) {
                    ratingSum += rating;
                    rated++;
                }
            }
            // the first page of reviews, with the number and average rating of them all
            product.setReviewCount(json.optInt("total", product.reviews.size()));
            product.setRatingCount(json.optInt("total", rated));
            product.setAverageRating((float) json.optDouble("rating", rated == 0 ? 0f : ratingSum / rated));
            return product;
        }, callback);
    }

    /** Whether the signed-in customer may review the product on Judge.me ("review_active"). */
    public static void checkJudgeMeReviewStatus(String productId, ApiCallback<Boolean> callback) {
        String email = UserSession.getCurrentUser() == null ? "" : UserSession.getCurrentUser().email;
        String url = AppConfig.BASE_API_URL + "/v1/judgeme/review_status?appid=" + encode(AppConfig.APP_ID)
                + "&productid=" + encode(productId) + "&email=" + encode(email);
        enqueue(request(url, null, "GET").get().build(), body -> toJson(body).optBoolean("review_active", false), callback);
    }

    // ---------------------------------------------------------------- plumbing

    private static void fetchList(String url, ApiCallback<List<Product>> callback) {
        enqueue(request(url, null, "GET").get().build(), body -> ProductParser.parseProducts(toJson(body)), callback);
    }

    private static String productsUrl(String key, String value, int page, String filter, String sort, String cursor) {
        return AppConfig.BASE_API_URL + "/v1/products?appid=" + encode(AppConfig.APP_ID)
                + "&" + key + "=" + encode(value) + "&page=" + page + "&filter=" + encode(filter)
                + "&sort=" + encode(sort) + "&cursor=" + encode(cursor)
                + "&language_code=" + encode(StringUtils.getLanguageCode());
    }

    private static JSONObject getJsonNow(String url) {
        JSONObject headers = new JSONObject();
        try {
            headers.put("Authorization", StoreUiHelper.createBearerToken(url, "GET"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return HttpJsonClient.get(url, headers);
    }

    private static String encode(String value) {
        return value == null ? "" : Uri.encode(value);
    }

    private static Request.Builder request(String url, JSONObject headers, String method) {
        Request.Builder builder = new Request.Builder().url(url);
        boolean authorized = false;
        if (headers != null) {
            Iterator<String> names = headers.keys();
            while (names.hasNext()) {
                String name = names.next();
                builder.header(name, headers.optString(name));
                authorized |= name.equalsIgnoreCase("Authorization");
            }
        }
        if (!authorized && url.startsWith(AppConfig.BASE_API_URL)) {
            try {
                builder.header("Authorization", StoreUiHelper.createBearerToken(url, method));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return builder;
    }

    private static RequestBody jsonBody(JSONObject body) {
        return RequestBody.create(JSON, body == null ? "{}" : body.toString());
    }

    private static JSONObject toJson(String body) throws Exception {
        return body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    private static String messageOf(String body) {
        try {
            JSONObject json = new JSONObject(body);
            if (json.has("message")) return json.getString("message");
        } catch (Exception ignored) {
        }
        return body;
    }

    private static <T> void enqueue(Request request, final Parser<T> parser, final ApiCallback<? super T> callback) {
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, e.getMessage() == null ? "Connection lost" : e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body = "";
                try (ResponseBody responseBody = response.body()) {
                    if (responseBody != null) body = responseBody.string();
                } catch (IOException e) {
                    fail(callback, "Connection lost");
                    return;
                }
                if (!response.isSuccessful()) {
                    String message = messageOf(body);
                    fail(callback, message.isEmpty() || message.equals(body) ? "HTTP " + response.code() : message);
                    return;
                }
                try {
                    final T result = parser.parse(body);
                    MAIN.post(() -> callback.onSuccess(result));
                } catch (Exception e) {
                    fail(callback, e.getMessage() == null ? "Invalid response" : e.getMessage());
                }
            }
        });
    }

    private static void fail(final ApiCallback<?> callback, final String message) {
        MAIN.post(() -> callback.onError(message));
    }

    /** Orders as /v3/get_orders writes them: Shopify's order plus the store's status and its translation key. */
    public static List<Order> parseOrders(JSONObject json) throws JSONException {
        List<Order> orders = new ArrayList<>();
        JSONArray array = json.optJSONArray("orders");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            Order order = new Order();
            order.orderID = item.optString("id");
            order.orderNumber = item.optString("name", item.optString("order_number"));
            order.createdAt = item.optString("created_at");
            order.orderStatus = item.optString("order_status");
            order.orderStatusTranslateKey = item.optString("order_status_translate_key");
            order.totalPrice = (float) item.optDouble("total_price", 0);
            JSONArray lines = item.optJSONArray("line_items");
            for (int j = 0; lines != null && j < lines.length(); j++) {
                JSONObject line = lines.getJSONObject(j);
                Product product = new Product();
                product.productID = line.optString("product_id");
                product.name = line.optString("name", line.optString("title"));
                product.optionTitle = line.optString("variant_title");
                product.quantity = line.optInt("quantity");
                product.sellingPrice = (float) line.optDouble("price", 0);
                JSONObject image = line.optJSONObject("image");
                product.imageUrl = image == null ? "" : image.optString("src");
                order.orderedItems.add(product);
            }
            orders.add(order);
        }
        return orders;
    }
}

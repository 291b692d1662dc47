/*
 * Every public track method builds its parameters once (toBundle, orderParams or productParams)
 * and hands the same Bundle to the firebase and facebook helpers, while CleverTap gets its own Map
 * built from the same data. Each helper falls back to appContext when the caller passes a null
 * context and skips its service when neither is set, so calls made before initialize send nothing.
 * Each SDK call goes through run, which logs an exception instead of throwing it. Firebase event
 * and parameter names are passed through firebaseName, while CleverTap keeps the caller's names.
 */
package com.qualaro.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.clevertap.android.sdk.pushnotification.CTPushNotificationListener;
import com.clevertap.android.sdk.CleverTapAPI;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.core.model.UserSession;
import app.data.model.Product;
import model.Order;

/**
 * Screens, events and sales sent to the analytics services the store uses: Firebase Analytics
 * always, CleverTap when the build and the store's settings both switch it on, Facebook app
 * events when the build has a Facebook app id, and product views and checkouts to Growlytics when
 * the store switches it on. A service that fails never stops the app.
 */
public class Analytics {

    /**
     * Log tag for the warnings written by run and cleverTap.
     */
    private static final String TAG = "Analytics";

    /** The application, set by initialize; the calls without a context use it. */
    static Context appContext;

    /** Applies the store's analytics settings; called at start and again after they reload. */
    public static void initialize(Context context) {
        // With a null listener, CleverTap starts but no push listener is attached.
        initialize(context, null);
    }

    /** As initialize(context), also handing CleverTap push payloads to pushListener. */
    public static void initialize(Context context, CTPushNotificationListener pushListener) {
        // Kept as the application context, which outlives any activity, so that later calls
        // passing a null context still reach the services.
        appContext = context.getApplicationContext();
        // Collection is switched on again on each call, so reloading the settings keeps Firebase
        // active.
        run("firebase", () -> FirebaseAnalytics.getInstance(appContext).setAnalyticsCollectionEnabled(true));
        // cleverTap returns null while CleverTap is switched off, so the listener is only attached
        // when it is on.
        CleverTapAPI cleverTap = cleverTap(appContext);
        if (cleverTap != null && pushListener != null) cleverTap.setCTPushNotificationListener(pushListener);
    }

    /**
     * A screen view goes to Firebase as SCREEN_VIEW with the name as a parameter, and to CleverTap
     * through recordScreen; Facebook gets no event.
     */
    public static void trackScreen(String screenName, Context context) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        firebase(context, FirebaseAnalytics.Event.SCREEN_VIEW, params);
        CleverTapAPI cleverTap = cleverTap(context);
        if (cleverTap != null) run("clevertap", () -> cleverTap.recordScreen(screenName));
    }

    /** A named event with its properties (string, number or boolean values). */
    public static void trackEvent(String eventName, JSONObject properties, Context context) {
        // The Bundle carries the names rewritten by firebaseName, while CleverTap gets toMap with
        // the original keys and values.
        Bundle params = toBundle(properties);
        firebase(context, eventName, params);
        // A null value selects the Facebook call that has no amount to sum.
        facebook(context, eventName, null, params);
        CleverTapAPI cleverTap = cleverTap(context);
        if (cleverTap != null) run("clevertap", () -> cleverTap.pushEvent(eventName, toMap(properties)));
    }

    /** A step of the native checkout (2: order summary shown, 3: payment started). */
    public static void trackCheckout(Order order, int step, Context context) {
        // Growlytics receives the order before the other services are called.
        if (FeatureFlags.GrowlyticsEnabled) new GrowlyticsTracker().trackCheckoutStarted(order);
        Bundle params = orderParams(order);
        // Stored as a long, for example 2 when the order summary is shown.
        params.putLong("checkout_step", step);
        firebase(context, FirebaseAnalytics.Event.BEGIN_CHECKOUT, params);
        // A null order total is sent as 0 (see total).
        facebook(context, AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, total(order), params);
        CleverTapAPI cleverTap = cleverTap(context);
        if (cleverTap != null) {
            Map<String, Object> props = new HashMap<>();
            props.put("Step", step);
            props.put("Amount", total(order));
            run("clevertap", () -> cleverTap.pushEvent("Checkout Started", props));
        }
    }

    /** A completed order: a purchase for Firebase and Facebook, a charged event for CleverTap. */
    public static void trackOrderPlaced(Order order, Context context) {
        Bundle params = orderParams(order);
        // The transaction id is finalOrderId, or checkoutID while finalOrderId is empty.
        params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId(order));
        firebase(context, FirebaseAnalytics.Event.PURCHASE, params);
        Context ctx = context != null ? context : appContext;
        // Currency.getInstance needs an ISO 4217 code, so the purchase is skipped when the code is
        // empty; an unknown code throws inside run and is only logged.
        if (isFacebookOn() && ctx != null && !FeatureFlags.isoCurrencyCode.isEmpty()) {
            run("facebook", () -> AppEventsLogger.newLogger(ctx).logPurchase(
                    BigDecimal.valueOf(total(order)), Currency.getInstance(FeatureFlags.isoCurrencyCode), params));
        }
        CleverTapAPI cleverTap = cleverTap(context);
        if (cleverTap != null) {
            HashMap<String, Object> details = new HashMap<>();
            details.put("Amount", total(order));
            details.put("Charged ID", orderId(order));
            details.put("Currency", FeatureFlags.isoCurrencyCode);
            ArrayList<HashMap<String, Object>> items = new ArrayList<>();
            // Each ordered product becomes one item map of the charged event.
            for (Product product : order.getOrderedItems()) items.add(productMap(product));
            run("clevertap", () -> cleverTap.pushChargedEvent(details, items));
        }
    }

    public static void trackAddToWishlist(Context context, Product product) {
        Bundle params = productParams(product);
        firebase(context, FirebaseAnalytics.Event.ADD_TO_WISHLIST, params);
        // A wishlist addition has no CleverTap event here.
        facebook(context, AppEventsConstants.EVENT_NAME_ADDED_TO_WISHLIST, price(product), params);
    }

    /** A product page seen; origin is the screen it was opened from. */
    public static void logProductView(Product product, String origin, Context context) {
        if (FeatureFlags.GrowlyticsEnabled) new GrowlyticsTracker().trackProductViewed(product);
        Bundle params = productParams(product);
        // Added after productParams, so the Bundle holds the item fields plus the origin.
        params.putString("origin", origin);
        firebase(context, FirebaseAnalytics.Event.VIEW_ITEM, params);
        facebook(context, AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, price(product), params);
        CleverTapAPI cleverTap = cleverTap(context);
        if (cleverTap != null) {
            HashMap<String, Object> props = productMap(product);
            props.put("Origin", origin);
            run("clevertap", () -> cleverTap.pushEvent("Product Viewed", props));
        }
    }

    /** The signed-in customer becomes the user of the events that follow. */
    public static void logLogin(Context context) {
        UserSession user = UserSession.getCurrentUser();
        // With no signed-in user, nothing is sent and the user id stays as it was.
        if (user == null) return;
        // The user id is set before the login event, so that event is already tied to the
        // customer.
        AnalyticsUtils.setUserId(user.id);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.METHOD, "email");
        firebase(context, FirebaseAnalytics.Event.LOGIN, params);
        CleverTapAPI cleverTap = cleverTap(context);
        if (cleverTap != null) {
            Map<String, Object> profile = new HashMap<>();
            profile.put("Identity", user.id);
            profile.put("Email", user.email);
            profile.put("Name", user.name);
            // Phone is added only when it is non-empty, so an empty string never overwrites a
            // stored number.
            if (!user.phoneNumber.isEmpty()) profile.put("Phone", user.phoneNumber);
            run("clevertap", () -> cleverTap.onUserLogin(profile));
        }
    }

    /** The Play install referrer, as "utm_source=...&utm_medium=..." or any text. */
    public static void trackInstallReferrer(String referrer) {
        // A null referrer removes the key in org.json, leaving the properties empty.
        JSONObject properties = new JSONObject();
        try {
            properties.put("referrer", referrer);
        } catch (Exception ignored) {
        }
        // Uses appContext, so this does nothing until initialize has run.
        trackEvent("Install Referrer", properties, appContext);
    }

    // ---------------------------------------------------------------- services

    static boolean isCleverTapOn() {
        // CleverTap needs both the build constant and the store's flag to be true.
        return AppConfig.IS_CLEVERTAP_ENABLED && FeatureFlags.cleverTapEnabled;
    }

    private static boolean isFacebookOn() {
        // An empty Facebook app id turns off every Facebook call in this class.
        return !AppConfig.FACEBOOK_SDK_APPID.isEmpty();
    }

    /** The CleverTap instance, or null when CleverTap is off or can't start. */
    static CleverTapAPI cleverTap(Context context) {
        Context ctx = context != null ? context : appContext;
        // Returning null here is what makes each caller skip its CleverTap block.
        if (!isCleverTapOn() || ctx == null) return null;
        try {
            // A failure while starting CleverTap is logged, and the caller gets null as if
            // CleverTap were off.
            return CleverTapAPI.getDefaultInstance(ctx);
        } catch (Exception e) {
            Log.w(TAG, "clevertap: " + e);
            return null;
        }
    }

    private static void firebase(Context context, String eventName, Bundle params) {
        Context ctx = context != null ? context : appContext;
        if (ctx == null) return;
        // Names are cleaned at send time, so callers can pass readable names such as "Collection
        // Viewed".
        run("firebase", () -> FirebaseAnalytics.getInstance(ctx).logEvent(firebaseName(eventName), params));
    }

    private static void facebook(Context context, String eventName, Double value, Bundle params) {
        Context ctx = context != null ? context : appContext;
        if (!isFacebookOn() || ctx == null) return;
        run("facebook", () -> {
            AppEventsLogger logger = AppEventsLogger.newLogger(ctx);
            if (value == null) logger.logEvent(eventName, params);
            else logger.logEvent(eventName, value, params);
        });
    }

    /**
     * Only Exception is caught, so an Error from a service still propagates.
     */
    private static void run(String service, Runnable call) {
        try {
            call.run();
        } catch (Exception e) {
            Log.w(TAG, service + ": " + e);
        }
    }

    /**
     * Firebase takes letters, digits and underscores, at most 40, starting with a letter:
     * "Banner Clicked" becomes "Banner_Clicked".
     */
    static String firebaseName(String name) {
        // Surrounding spaces are trimmed first, then each other character is replaced: " Banner
        // Clicked! " becomes "Banner_Clicked_".
        String cleaned = name.trim().replaceAll("[^A-Za-z0-9_]", "_");
        // A name that starts with a digit or underscore, or is empty, gets a letter prefix: "3
        // Items" becomes "e_3_Items", and an empty name becomes "e_".
        if (cleaned.isEmpty() || !Character.isLetter(cleaned.charAt(0))) cleaned = "e_" + cleaned;
        // Truncation comes after the prefix, so the 40-character limit counts "e_" too.
        return cleaned.length() > 40 ? cleaned.substring(0, 40) : cleaned;
    }

    // ---------------------------------------------------------------- parameters

    private static Bundle toBundle(JSONObject properties) {
        Bundle bundle = new Bundle();
        if (properties == null) return bundle;
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt can return any JSON value; only its Java type picks the Bundle method below.
            Object value = properties.opt(key);
            // Keys that clean to the same name overwrite each other, so the last one iterated
            // wins.
            String name = firebaseName(key);
            // Integer and Long become longs and any other Number becomes a double; booleans,
            // nested objects and JSONObject.NULL become text such as "true" or "null".
            if (value instanceof Integer || value instanceof Long) bundle.putLong(name, ((Number) value).longValue());
            else if (value instanceof Number) bundle.putDouble(name, ((Number) value).doubleValue());
            else bundle.putString(name, String.valueOf(value));
        }
        return bundle;
    }

    private static Map<String, Object> toMap(JSONObject properties) {
        Map<String, Object> map = new HashMap<>();
        if (properties == null) return map;
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // CleverTap receives the values unconverted, under the caller's original keys.
            map.put(key, properties.opt(key));
        }
        return map;
    }

    private static double total(Order order) {
        // A missing total counts as 0 rather than failing the event.
        return order.getTotalPrice() == null ? 0 : order.getTotalPrice();
    }

    private static double price(Product product) {
        return product.getSellingPrice() == null ? 0 : product.getSellingPrice();
    }

    private static String orderId(Order order) {
        // Before an order is placed, finalOrderId is empty, so the checkout id stands in as the
        // identifier.
        return order.finalOrderId.isEmpty() ? order.checkoutID : order.finalOrderId;
    }

    private static Bundle orderParams(Order order) {
        Bundle params = new Bundle();
        params.putDouble(FirebaseAnalytics.Param.VALUE, total(order));
        params.putString(FirebaseAnalytics.Param.CURRENCY, FeatureFlags.isoCurrencyCode);
        // This is the number of entries in the ordered items list, not the sum of their
        // quantities.
        params.putLong("items", order.getOrderedItems().size());
        return params;
    }

    private static Bundle productParams(Product product) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, product.getProductID());
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, product.getName());
        params.putDouble(FirebaseAnalytics.Param.PRICE, price(product));
        params.putString(FirebaseAnalytics.Param.CURRENCY, FeatureFlags.isoCurrencyCode);
        return params;
    }

    private static HashMap<String, Object> productMap(Product product) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("Product ID", product.getProductID());
        map.put("Product Name", product.getName());
        map.put("Price", price(product));
        // The quantity is passed unchanged, even when it is null.
        map.put("Quantity", product.getQuantity());
        return map;
    }
}

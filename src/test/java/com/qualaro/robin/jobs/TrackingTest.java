/*
 * Checks usage reporting by reading it back from the backend, either as the analytics summary
 * fetched over HTTP or as the list of received Growlytics events, and comparing that with values
 * taken before the actions. installedFrom registers a Play install-referrer service on the shadow
 * package manager, so the app sees a campaign referrer. deviceId reads the device id the app
 * saved, and tracked filters received events by name and property from a starting index. Settings
 * changes and any sign-in are undone after each test.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.kotlin.data.prefs.PrefsStore;
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.core.model.AppConfig;
import app.core.model.UserSession;

/**
 * The usage the app reports to the maker's API: cart and wishlist events (/v4/analytics/events) and the
 * Growlytics launches and shopping events (/growlytics), as the merchant's analytics then count them; and CleverTap
 * where the store switches it on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrackingTest {

    /**
     * Runs once before all tests, since each test launches the app against the backends.
     */
    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    /**
     * Replays the StoreSettings undo steps and logs out, so flags and sessions do not carry into
     * the next test.
     */
    @After
    public void reset() {
        StoreSettings.restore();
        UserSession.logoutUser();
    }

    /** The store's analytics as the merchant's app reads them. */
    static JsonObject analytics() throws Exception {
        // Asks the analytics endpoint for this app id and returns only its "data" object;
        // try-with-resources closes the stream even when parsing fails.
        try (InputStream in = new URL(AppConfig.BASE_API_URL + "/v4/analytics/fetchAll?appid=" + AppConfig.APP_ID).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject().getAsJsonObject("data");
        }
    }

    static int addedToCart() throws Exception {
        // The add-to-cart product count sits under "app_funnel"; it is the number the cart test
        // compares before and after.
        return analytics().getAsJsonObject("app_funnel").get("add_to_cart_products_count").getAsInt();
    }

    @Test
    public void cartEventsReachTheStoresAnalyticsWithTheNextFlush() throws Exception {
        // Launching first lets the app finish starting before the baseline count is read.
        AppRun.follow(AppRun.launch(), 4000);
        int before = addedToCart();
        // A product link aimed at the splash class goes through the same routing as a link opened
        // from outside the app.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.STORE_URL + "/products/canvas-tote"))
                .setClass(RuntimeEnvironment.getApplication(), SplashActivityKt.class);
        Activity product = AppRun.follow(AppRun.start(link), 4000);
        assertEquals(ProductDetailsActivity.class, product.getClass());

        // The variant is chosen first, so the add-to-cart tap has a variant to add.
        assertTrue(AppRun.tap(product, "Default Title"));
        assertTrue(AppRun.tap(product, "Add to cart"));
        assertEquals("Product added to cart", AppRun.latestToast());
        // The condition never holds, so this only lets the time limit pass, giving an immediate
        // send time to arrive. An unchanged count then shows the cart event was held back.
        AppRun.waitFor(() -> false, 1000);
        assertEquals("the event waits for the next flush", before, addedToCart());

        // adding to the wishlist sends the queued events

        product.findViewById(R.id.wishlist_icon).performClick();
        // A one-element array lets the lambda keep the last count it read, because captured locals
        // must be effectively final; checked exceptions from analytics() are wrapped because the
        // lambda cannot throw them.
        int[] after = {before};
        assertTrue(AppRun.waitFor(() -> {
            try {
                after[0] = addedToCart();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return after[0] > before;
        }, 5000));
        // The count must rise by exactly one, so a duplicate send of the same cart event would
        // fail here.
        assertEquals(before + 1, after[0]);
        assertTrue(analytics().get("most_added_cart_products").toString().contains("Canvas Tote"));
    }

    /**
     * Play's install referrer service, as the Play Store serves it on a device: the app was installed from this
     * campaign link.
     */
    static void installedFrom(String referrer) {
        // Installs a package entry under the Play Store's package name so the app finds it
        // present.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        play.versionCode = 80837300;
        // The version code is set both through the int field and through the long setter, so
        // either way of reading it sees the same value.
        play.setLongVersionCode(80837300);
        shadowOf(app.getPackageManager()).installPackage(play);
        // The bind action and component are made resolvable, and binding that intent is routed to
        // the stub below, so the app's bind call connects to it.
        ComponentName name = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(name);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = name.getPackageName();
        service.serviceInfo.name = name.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                details.putLong("referrer_click_timestamp_seconds", 1717000000L);
                details.putLong("install_begin_timestamp_seconds", 1717000060L);
                return details;
            }
        });
    }

    static String deviceId() {
        // An empty default and String.valueOf give "" rather than null before the app has saved an
        // id.
        return String.valueOf(PrefsStore.INSTANCE.get("GROWLYTICS_DID", ""));
    }

    /** The named property of each Growlytics event of this kind received since the first `from`, all from this device. */
    static List<String> tracked(int from, String event, String property) {
        // Skips events received before from. It fails if a later event comes from another device
        // id, and collects the matching property's values in arrival order. For example, two
        // Product Viewed events with Product Id 1002 and 1008 give [1002, 1008].
        List<JsonObject> all = AppRun.backend().growlyticsEvents();
        List<String> values = new ArrayList<>();
        for (JsonObject e : all.subList(from, all.size())) {
            if (!e.get("event").getAsString().equals(event)) continue;
            if (!e.get("did").getAsString().equals(deviceId())) throw new AssertionError("another device: " + e);
            for (JsonElement p : e.getAsJsonArray("properties")) {
                if (p.getAsJsonObject().get("name").getAsString().equals(property)) values.add(p.getAsJsonObject().get("value").getAsString());
            }
        }
        return values;
    }

    @Test
    public void launchesAndWhatIsDoneReachGrowlyticsAsOneDevice() throws Exception {
        StoreSettings.flag("GrowlyticsEnabled", "true");
        // CleverTap is switched on both in the app config and in the feature flags.
        StoreSettings.config("IS_CLEVERTAP_ENABLED", "true");
        StoreSettings.flag("cleverTapEnabled", "true");
        // The referrer must be in place before the first launch reads it.
        installedFrom("utm_source=newsletter&utm_medium=email&utm_campaign=summer");
        JsonObject before = analytics();

        AppRun.follow(AppRun.launch(), 4000);
        // The device id is created during the first launch; its "did-" prefix shows the app stored
        // a generated id.
        assertTrue(AppRun.waitFor(() -> deviceId().startsWith("did-"), 5000));
        String device = deviceId();
        assertNotNull(CleverTapAPI.getDefaultInstance(RuntimeEnvironment.getApplication()));
        assertTrue(String.valueOf(PrefsStore.INSTANCE.get("GROWLYTICS_SID", "")).startsWith("sid-"));

        AppRun.follow(AppRun.launch(), 4000);
        JsonObject after = analytics();
        assertTrue(AppRun.waitFor(() -> {
            try {
                // Two launches must count as two sessions, while installs below rise by only one
                // and the device id stays the same across both.
                return analytics().get("mobile_session_count").getAsInt() == before.get("mobile_session_count").getAsInt() + 2;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 5000));
        assertEquals(device, deviceId());
        assertEquals(before.get("total_installs").getAsInt() + 1, analytics().get("total_installs").getAsInt());

        // two product pages, the Canvas Tote added to the cart, a collection, and the checkout started
        int from = AppRun.backend().growlyticsEvents().size();
        // Each screen is finished once used, so the next one is opened from a fresh home.
        ProductDetailsTest.open(ProductDetailsTest.home(), "1002", "Striped Tee").finish();
        Activity tote = ProductDetailsTest.open(ProductDetailsTest.home(), "1008", "Canvas Tote");
        assertTrue(AppRun.tap(tote, "Default Title"));
        assertTrue(AppRun.tap(tote, "Add to cart"));
        tote.finish();
        BrowseTest.open("url", "/collections/hoodies", "Hoodies").finish();
        Activity cart = CartTest.cart(new Intent(RuntimeEnvironment.getApplication(), CartActivity.class));
        CheckoutTest.signIn();
        cart.findViewById(R.id.checkout_button).performClick();
        // The screen that the checkout button queued is started to show the order summary.
        Activity summary = AppRun.start(ProductDetailsTest.next());
        // the rates come once the checkout, and with it its web address, exists
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(summary).contains("Express (1-2 days)  15.00"), 15000));
        summary.findViewById(R.id.complete_order_button).performClick();
        // Waiting for exactly one Checkout Started event also fails if the checkout is reported
        // twice.
        assertTrue(AppRun.waitFor(() -> tracked(from, "Checkout Started", "Checkout Url").size() == 1, 5000));
        assertTrue(tracked(from, "Checkout Started", "Checkout Url").get(0).contains("/checkouts/"));
        // Product views must arrive in the order the pages were opened: 1002 first, then 1008.
        assertEquals(List.of("1002", "1008"), tracked(from, "Product Viewed", "Product Id"));
        assertEquals(List.of("1008"), tracked(from, "Add To Cart", "Product Id"));
        assertEquals(List.of("hoodies"), tracked(from, "Collection Viewed", "Collection Name"));
    }
}

package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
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

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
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

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;

/**
 * Job 34: the usage the app reports to the maker's API: cart and wishlist events (/v4/analytics/events) and the
 * Growlytics launches (/growlytics), as the merchant's analytics then count them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrackingTest {

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    @After
    public void reset() {
        FeatureFlags.GrowlyticsEnabled = false;
    }

    /** The store's analytics as the merchant's app reads them. */
    static JsonObject analytics() throws Exception {
        try (InputStream in = new URL(AppConfig.BASE_API_URL + "/v4/analytics/fetchAll?appid=" + AppConfig.APP_ID).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject().getAsJsonObject("data");
        }
    }

    static int addedToCart() throws Exception {
        return analytics().getAsJsonObject("app_funnel").get("add_to_cart_products_count").getAsInt();
    }

    @Test
    public void cartEventsReachTheStoresAnalyticsWithTheNextFlush() throws Exception {
        AppRun.follow(AppRun.launch(), 4000);
        int before = addedToCart();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.STORE_URL + "/products/canvas-tote"))
                .setClass(RuntimeEnvironment.getApplication(), SplashActivityKt.class);
        Activity product = AppRun.follow(AppRun.start(link), 4000);
        assertEquals(ProductDetailsActivity.class, product.getClass());

        assertTrue(AppRun.tap(product, "Default Title"));
        assertTrue(AppRun.tap(product, "Add to cart"));
        assertEquals("Product added to cart", AppRun.latestToast());
        AppRun.waitFor(() -> false, 1000);
        assertEquals("the event waits for the next flush", before, addedToCart());

        // adding to the wishlist sends the queued events

        product.findViewById(R.id.wishlist_icon).performClick();
        int[] after = {before};
        assertTrue(AppRun.waitFor(() -> {
            try {
                after[0] = addedToCart();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return after[0] > before;
        }, 5000));
        assertEquals(before + 1, after[0]);
        assertTrue(analytics().get("most_added_cart_products").toString().contains("Canvas Tote"));
    }

    /**
     * Play's install referrer service, as the Play Store serves it on a device: the app was installed from this
     * campaign link.
     */
    static void installedFrom(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        play.versionCode = 80837300;
        play.setLongVersionCode(80837300);
        shadowOf(app.getPackageManager()).installPackage(play);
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
        return String.valueOf(PrefsStore.INSTANCE.get("GROWLYTICS_DID", ""));
    }

    @Test
    public void launchesReachGrowlyticsAsOneDevice() throws Exception {
        FeatureFlags.GrowlyticsEnabled = true;
        installedFrom("utm_source=newsletter&utm_medium=email&utm_campaign=summer");
        JsonObject before = analytics();

        AppRun.follow(AppRun.launch(), 4000);
        assertTrue(AppRun.waitFor(() -> deviceId().startsWith("did-"), 5000));
        String device = deviceId();
        assertTrue(String.valueOf(PrefsStore.INSTANCE.get("GROWLYTICS_SID", "")).startsWith("sid-"));

        AppRun.follow(AppRun.launch(), 4000);
        JsonObject after = analytics();
        assertTrue(AppRun.waitFor(() -> {
            try {
                return analytics().get("mobile_session_count").getAsInt() == before.get("mobile_session_count").getAsInt() + 2;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 5000));
        assertEquals(device, deviceId());
        assertEquals(before.get("total_installs").getAsInt() + 1, analytics().get("total_installs").getAsInt());
    }
}

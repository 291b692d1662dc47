/*
 * Tests links that open the app: each one is sent to the splash as a VIEW intent, and the screen
 * it starts is read without starting it. Store paths for products, collections, vendors, search
 * and blog articles open their native screens with their handles or query values in extras. Pages,
 * the cart, accounts, other hosts and unmapped paths open BrowserActivity with the URL. Each test
 * launches the app first so the store is loaded before the link arrives.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.activity.BlogListActivity;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.robin.activity.WishlistActivity;
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.model.AppConfig;

/**
 * A store link that opens the app (the splash as its VIEW handler) leads, once the store is loaded, to the native
 * screen of what it names; a link the app has no screen for opens in the in-app browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeepLinkTest {

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    /** Opens the app with the link, as Android hands it to the splash. */
    static Intent link(String url) {
        // The class is set by hand because Robolectric does not resolve intent filters.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(RuntimeEnvironment.getApplication(), SplashActivityKt.class);
    }

    /** The screen the link leads to (not started). */
    static Intent target(String url) {
        Activity splash = AppRun.start(link(url));
        // Peeking waits without taking the intent, so the getNextStartedActivity below still
        // returns it.
        assertTrue(AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
        // The splash finishes once it has handed the link on.
        assertTrue(splash.isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void assertOpens(Class<? extends Activity> screen, Intent opened) {
        assertEquals(screen.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void storeLinksOpenTheirNativeScreens() {
        AppRun.follow(AppRun.launch(), 4000);
        // This link is followed all the way to show the product screen loads the product's name.
        Activity product = AppRun.follow(AppRun.start(link(AppConfig.STORE_URL + "/products/wool-beanie")), 4000);
        assertEquals(ProductDetailsActivity.class, product.getClass());
        assertTrue(AppRun.visibleTexts(product).contains("Wool Beanie"));

        Intent collection = target(AppConfig.STORE_URL + "/collections/hoodies");
        assertOpens(SearchResultsActivity.class, collection);
        assertEquals("hoodies", collection.getStringExtra("handle"));

        Intent vendor = target(AppConfig.STORE_URL + "/collections/vendors?q=Robin+Basics");
        assertOpens(SearchResultsActivity.class, vendor);
        // The "+" in the query is decoded, so Robin+Basics arrives as "Robin Basics".
        assertEquals("Robin Basics", vendor.getStringExtra("vendor"));

        Intent search = target(AppConfig.STORE_URL + "/search?q=beanie&type=product");
        assertOpens(SearchResultsActivity.class, search);
        assertEquals("beanie", search.getStringExtra("keyword"));

        Intent article = target(AppConfig.STORE_URL + "/blogs/news/caring-for-wool");
        assertOpens(BlogListActivity.class, article);
        assertEquals("news", article.getStringExtra("blog"));
        assertEquals("caring-for-wool", article.getStringExtra("article_handle"));

        Intent page = target(AppConfig.STORE_URL + "/pages/size-guide");
        assertOpens(BrowserActivity.class, page);
        assertEquals(AppConfig.STORE_URL + "/pages/size-guide", page.getStringExtra("url"));
    }

    @Test
    public void linksWithoutANativeScreenOpenInTheBrowser() {
        AppRun.follow(AppRun.launch(), 4000);
        Intent elsewhere = target("https://example.org/lookbook");
        assertOpens(BrowserActivity.class, elsewhere);
        assertEquals("https://example.org/lookbook", elsewhere.getStringExtra("url"));

        // cart, checkout, account and policy pages belong to the web store
        Intent cart = target(AppConfig.STORE_URL + "/cart");
        assertOpens(BrowserActivity.class, cart);
        // Links that fall to the browser are marked with the source "Deeplink".
        assertEquals("Deeplink", cart.getStringExtra("source"));
        Intent account = target(AppConfig.STORE_URL + "/account/orders");
        assertOpens(BrowserActivity.class, account);
    }

    @Test
    public void aLinkWithoutAHostStillOpensItsScreen() {
        AppRun.follow(AppRun.launch(), 4000);
        // A bare path is resolved as a store path and maps to the same screen as the full URL.
        Intent collection = target("/collections/hoodies");
        assertOpens(SearchResultsActivity.class, collection);
        assertEquals("hoodies", collection.getStringExtra("handle"));
    }

    @Test
    public void aStorePathMappedInTheSettingsOpensItsScreen() {
        AppRun.follow(AppRun.launch(), 4000);
        // /apps/wishlist has no built-in route; it reaches the wishlist only through the store
        // settings' path mapping.
        Intent wishlist = target(AppConfig.STORE_URL + "/apps/wishlist");
        assertOpens(WishlistActivity.class, wishlist);
    }

    @Test
    public void theStoresHomeAddressOpensTheHomePage() {
        AppRun.follow(AppRun.launch(), 4000);
        // The store's root path leads to the home screen.
        assertEquals("com.qualaro.robin.activity.HomeActivity", target(AppConfig.STORE_URL + "/").getComponent().getClassName());
    }
}

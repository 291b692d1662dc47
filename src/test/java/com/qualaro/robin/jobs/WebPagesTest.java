/*
 * Covers the store's web content in the app's WebView screens. Loaded addresses are read from each
 * WebView's Robolectric shadow, and link handling is tested by calling the screen's WebViewClient
 * directly. Whatever activity that queues is taken from the shadow application and, where needed,
 * started. fetch reads the same address over HTTP to confirm the backend serves what the screen
 * was pointed at. Tests that change static app settings undo them in finally blocks, because this
 * class has no @After.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.BlogListActivity;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.HTMLActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.kotlin.ui.html.HtmlKtActivity;
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt;
import com.qualaro.robin.kotlin.ui.pdf.PDFViewerActivity;
import com.qualaro.robin.kotlin.ui.videoview.activity.FullScreenVideoActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;

/**
 * The store's web pages in the app: the in-app browser and the web tab load them from the stand-in, store links
 * inside open native screens, a PDF opens in the PDF screen, a video full screen, and the HTML screens show their page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WebPagesTest {

    @BeforeClass
    public static void backends() throws Exception {
        // Runs once before all tests, since each test launches the app against the backends.
        AppRun.startBackends();
    }

    static ShadowWebView web(Activity activity, int id) {
        // The shadow records the last URL loaded into the WebView and the client set on it, which
        // the tests read and call.
        return Shadow.extract(activity.findViewById(id));
    }

    static Intent nextStarted() {
        // Each call takes the next queued intent off the shadow application's list, so consecutive
        // calls see successive starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The page the stand-in serves at this address. */
    static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any status but 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void aStorePageOpensInTheBrowserAndItsStoreLinksOpenNativeScreens() throws Exception {
        Activity home = AppRun.follow(AppRun.launch(), 4000);
        // The home page's "Shipping" entry opens the in-app browser.
        assertTrue(AppRun.tap(home, "Shipping"));
        Activity browser = AppRun.follow(home, 2000);
        assertEquals(BrowserActivity.class, browser.getClass());
        String page = AppConfig.STORE_URL + "/pages/shipping";
        assertEquals(page, web(browser, R.id.webview).getLastLoadedUrl());
        assertTrue(AppRun.visibleTexts(browser).contains("Shipping"));
        assertTrue(fetch(page).contains("Shipping is free on orders over $50."));

        WebView webView = browser.findViewById(R.id.webview);
        // True means the WebView does not load the product link itself; the product screen is
        // queued instead, with the link's handle "classic-tee".
        assertTrue(web(browser, R.id.webview).getWebViewClient().shouldOverrideUrlLoading(webView, AppConfig.STORE_URL + "/products/classic-tee"));
        Intent product = nextStarted();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("classic-tee", product.getStringExtra("product_handle"));

        String pdf = AppConfig.STORE_URL + "/files/size-guide.pdf";
        // A PDF link is also taken over and queued for the PDF screen.
        assertTrue(web(browser, R.id.webview).getWebViewClient().shouldOverrideUrlLoading(webView, pdf));
        Activity document = AppRun.start(nextStarted());
        assertEquals(PDFViewerActivity.class, document.getClass());
        // The progress wheel going GONE is the sign that the document finished loading.
        assertTrue(AppRun.waitFor(() -> document.findViewById(R.id.progress_wheel_layout).getVisibility() == View.GONE, 5000));
        assertTrue(fetch(pdf).startsWith("%PDF-"));

        // An ordinary store page returns false, so the WebView loads it in place.
        assertTrue(!web(browser, R.id.webview).getWebViewClient().shouldOverrideUrlLoading(webView, AppConfig.STORE_URL + "/pages/returns"));
    }

    @Test
    public void theWebTabLoadsTheStoresPage() throws Exception {
        AppRun.follow(AppRun.launch(), 4000);
        // The home page settings object is changed in place; finally removes the three added keys
        // even when an assertion fails.
        JSONObject homePage = AppConfig.DEFAULT_PAGES_JSON.getJSONObject("home");
        String page = AppConfig.STORE_URL + "/pages/size-guide";
        homePage.put("webPage", true).put("legacyWebview", true).put("webUrl", page);
        try {
            // Home is started again so that it reads the changed page settings and shows the web
            // tab.
            Activity home = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
            assertEquals(page, web(home, R.id.webview).getLastLoadedUrl());
            assertTrue(fetch(page).contains("size-guide.pdf"));
        } finally {
            homePage.remove("webPage");
            homePage.remove("legacyWebview");
            homePage.remove("webUrl");
        }
    }

    @Test
    public void aVideoLinkInAnArticlePlaysFullScreen() {
        Activity home = AppRun.follow(AppRun.launch(), 4000);
        // The blog is reached through the menu, and the article is opened from its list by title.
        assertTrue(AppRun.tapInMenu(home, "Blog"));
        Activity blog = AppRun.follow(home, 2000);
        assertEquals(BlogListActivity.class, blog.getClass());
        AppRun.waitFor(() -> AppRun.visibleTexts(blog).contains("The summer lookbook"), 5000);
        assertTrue(AppRun.tap(blog, "The summer lookbook"));
        Activity article = AppRun.follow(blog, 3000);
        assertEquals(HTMLActivity.class, article.getClass());

        String video = AppConfig.STORE_URL + "/videos/lookbook.mp4";
        WebView webView = article.findViewById(R.id.webview);
        // This goes through the WebResourceRequest overload of shouldOverrideUrlLoading, using the
        // request built by request().
        assertTrue(web(article, R.id.webview).getWebViewClient().shouldOverrideUrlLoading(webView, request(video)));
        Activity player = AppRun.start(nextStarted());
        assertEquals(FullScreenVideoActivity.class, player.getClass());
        PlayerView view = player.findViewById(R.id.videoPlayerView);
        // The player's current media item must point at the same address the link named.
        assertEquals(Uri.parse(video), view.getPlayer().getCurrentMediaItem().localConfiguration.uri);
    }

    static WebResourceRequest request(String url) {
        // A minimal request: a main-frame GET made with a user gesture, not a redirect, with no
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /** A store with its own registration page: its register link opens it, and the page once done returns to log-in. */
    @Test
    public void aCustomRegistrationPageOpensAndReturnsToLogInWhenDone() throws Exception {
        Activity home = AppRun.follow(AppRun.launch(), 4000);
        // The static flags are set directly after launch; finally turns the flag off and resets
        // the settings object to an empty one.
        FeatureFlags.customRegistrationUrlEnabled = true;
        FeatureFlags.customRegistration = new JSONObject().put("url", AppConfig.STORE_URL + "/pages/register")
                .put("on_success_redirect_key", "/account");
        try {
            // While nobody is signed in, "My rewards" opens the log-in screen.
            assertTrue(AppRun.tapInMenu(home, "My rewards"));
            Activity login = AppRun.follow(home, 2000);
            assertEquals(LoginActivityKt.class, login.getClass());
            // The back button on the log-in screen queues the custom registration page, which
            // loads the configured address.
            login.findViewById(R.id.imageBackButton).performClick();
            Activity register = AppRun.start(nextStarted());
            assertEquals(HtmlKtActivity.class, register.getClass());
            assertEquals(AppConfig.STORE_URL + "/pages/register", web(register, R.id.wvHtml).getLastLoadedUrl());

            WebView webView = register.findViewById(R.id.wvHtml);
            // An address without the success key keeps the page open; starting the "/account" page
            // queues log-in with source "preLanding" and finishes the registration screen.
            web(register, R.id.wvHtml).getWebViewClient().onPageStarted(webView, AppConfig.STORE_URL + "/pages/register?step=2", null);
            assertTrue(!register.isFinishing());
            web(register, R.id.wvHtml).getWebViewClient().onPageStarted(webView, AppConfig.STORE_URL + "/account", null);
            Intent back = nextStarted();
            assertEquals(LoginActivityKt.class.getName(), back.getComponent().getClassName());
            assertEquals("preLanding", back.getStringExtra("source"));
            assertTrue(register.isFinishing());
        } finally {
            FeatureFlags.customRegistrationUrlEnabled = false;
            FeatureFlags.customRegistration = new JSONObject();
        }
    }
}

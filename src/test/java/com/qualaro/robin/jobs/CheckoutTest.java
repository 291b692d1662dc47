/*
 * Drives checkout under Robolectric against backends started once for the class. The shopper is
 * signed in with a default address, and the Classic Tee cart comes from the CartTest and
 * ProductDetailsTest helpers. Tests assert on the order summary's totals, shipping rates, coupons
 * and address change, then follow the hand-off to BrowserActivity by feeding page URLs to its
 * WebViewClient. StoreSettings flags, the user session and AppConfig.STORE_PLATFORM are static
 * state shared by every test, so restore() resets all three after each one.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.ViewIds;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.OrderFailureActivity;
import com.qualaro.robin.activity.OrderSuccessActivity;
import com.qualaro.robin.activity.OrderSummaryActivity;
import com.qualaro.robin.storage.CartHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import app.core.model.Address;
import app.core.model.AppConfig;
import app.core.model.UserSession;
import model.AppState;

/** Checkout: the order summary with address, shipping rates and coupons, then payment in the web checkout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CheckoutTest {

    /**
     * Read once when the class loads, so a test that overwrites AppConfig.STORE_PLATFORM can be
     * put back in restore(). Without it, the WooCommerce value would stay set for the later tests
     * in the same run.
     */
    private static final String PLATFORM = AppConfig.STORE_PLATFORM;

    @BeforeClass
    public static void backends() throws Exception {
        // Every summary, rate, coupon and checkout URL in these tests comes from these backends,
        // so they must be up before the first test.
        AppRun.startBackends();
    }

    @After
    public void restore() {
        // Each line undoes one kind of static state a test may change: settings flags and addons,
        // the signed-in user, and the platform.
        StoreSettings.restore();
        UserSession.logoutUser();
        AppConfig.STORE_PLATFORM = PLATFORM;
    }

    /** Ann, signed in, with her San Francisco address as the default one. */
    static void signIn() throws Exception {
        // The profile sits under "data" as in a log-in response, and this call must come first so
        // getCurrentUser() on the last line has a user to attach the address to.
        UserSession.initCurrentUserForLogin(new JSONObject("{\"data\": {\"id\": \"6200000001\", \"email\": \"ann.lee@example.com\","
                + " \"first_name\": \"Ann\", \"last_name\": \"Lee\"}}"));
        Address address = new Address();
        address.setFirstName("Ann");
        address.setLastName("Lee");
        address.setAddress1("12 Market Street");
        address.setCity("San Francisco");
        address.setState("California");
        address.setCountry("United States");
        address.setCountryCode("US");
        address.setZipcode("94105");
        address.setPhone("+14155550101");
        address.setEmail("ann.lee@example.com");
        // Setting the default address directly gives the summary a US address to show and price
        // shipping for, with no visit to the address screen.
        UserSession.getCurrentUser().defaultAddress = address;
    }

    /** The order summary, reached from the cart's checkout with the Classic Tee in it. */
    private static Activity summary() throws Exception {
        Activity cart = CartTest.cart(CartTest.add(ProductDetailsTest.home(), "1001", "Classic Tee", "Black", "M"));
        // Sign-in happens after the cart is built but before the checkout click, so the click
        // finds a current user with a default address.
        signIn();
        cart.findViewById(R.id.checkout_button).performClick();
        // The started intent is read rather than followed, so its target class can be asserted
        // before the summary is started by hand.
        Intent next = ProductDetailsTest.next();
        assertEquals(OrderSummaryActivity.class.getName(), next.getComponent().getClassName());
        Activity summary = AppRun.start(next);
        // the first rate is chosen for the shopper
        AppRun.waitFor(() -> AppRun.visibleTexts(summary).contains("Make payment - 25.90"), 15000);
        return summary;
    }

    /**
     * Returns the visible text just after the label, which is the value drawn beside a row title;
     * this relies on the label appearing once.
     */
    private static String after(List<String> texts, String label) {
        return texts.get(texts.indexOf(label) + 1);
    }

    /**
     * The wait passes on any toast, so a caller that needs a particular message must check or wait
     * for it itself; settle() lets the discount row redraw first.
     */
    private static void applyCoupon(Activity summary, String code) {
        ((EditText) summary.findViewById(R.id.coupon_edittext)).setText(code);
        summary.findViewById(R.id.coupon_button).performClick();
        AppRun.waitFor(() -> AppRun.latestToast() != null, 4000);
        AppRun.settle();
    }

    @Test
    public void payForTheCartInTheWebCheckout() throws Exception {
        Activity summary = summary();
        List<String> texts = AppRun.visibleTexts(summary);
        // Rate labels carry two spaces between the name and the price, and the express rate is
        // listed although the standard one is chosen.
        assertTrue(texts.containsAll(List.of("Classic Tee", "Black / M", "Ann Lee", "12 Market Street", "Express (1-2 days)  15.00")));
        // With the standard rate chosen, 19.00 for the tee plus 5.00 shipping sits behind the
        // 25.90 on the payment button.
        assertEquals("19.00", after(texts, "Cart total"));
        assertEquals("5.00", after(texts, "Shipping cost"));

        // the express rate instead of the standard one
        assertTrue(AppRun.tap(summary, "Express (1-2 days)  15.00"));
        // 25.90 becomes 35.90, exactly the 10.00 gap between the 15.00 express rate and the 5.00
        // standard one.
        AppRun.waitFor(() -> AppRun.visibleTexts(summary).contains("Make payment - 35.90"), 8000);
        assertTrue(AppRun.visibleTexts(summary).toString(), AppRun.visibleTexts(summary).contains("Make payment - 35.90"));

        // Completing the order starts BrowserActivity with the checkout page in the "url" extra.
        summary.findViewById(R.id.complete_order_button).performClick();
        AppRun.settle();
        Intent pay = ProductDetailsTest.next();
        assertEquals(BrowserActivity.class.getName(), pay.getComponent().getClassName());
        String checkoutUrl = pay.getStringExtra("url");
        // shipped, not picked up: the page's shipping code follows the locale
        assertTrue(checkoutUrl, checkoutUrl.contains("/checkouts/") && checkoutUrl.endsWith("&locale=en&step=shipping_method"));
        Activity browser = AppRun.start(pay);

        // the shopper pays on the checkout page; its thank-you page ends the order in the app
        HttpURLConnection complete = (HttpURLConnection) new URL(checkoutUrl.substring(0, checkoutUrl.indexOf('?')) + "/complete").openConnection();
        // Redirects are not followed, so the 303 and its Location header can be read; the query
        // string was cut so the POST goes to the checkout path plus /complete.
        complete.setRequestMethod("POST");
        complete.setInstanceFollowRedirects(false);
        assertEquals(303, complete.getResponseCode());
        // Location is resolved against the checkout URL, so a relative path still gives a full
        // thank-you address.
        String thankYou = new URL(new URL(checkoutUrl), complete.getHeaderField("Location")).toString();
        assertTrue(thankYou, thankYou.endsWith("/thank_you"));
        WebView web = browser.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Robolectric's WebView loads no pages, so both page callbacks are called by hand with the
        // thank-you URL the server returned.
        client.onPageStarted(web, thankYou, null);
        client.onPageFinished(web, thankYou);
        AppRun.settle();
        // A cart count of 0 shows that the thank-you page ended the order in the app.
        assertEquals(0, (int) CartHelper.getCartCount(null));
    }

    @Test
    public void aThankYouPageCapturedAtItsStartEndsTheOrderOnce() throws Exception {
        // Thank-you capture in "redirect" mode, together with the redirect-home flag, is the
        // setting under test; both are set before the summary loads them.
        StoreSettings.flag("webView", "{\"capture_thankyou_page_string\": \"redirect\"}");
        StoreSettings.flag("redirectHomeAfterPaymentEnabled", "true");
        Activity summary = summary();
        // The express rate being listed means rates have loaded, so completing the order now
        // starts the browser.
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(summary).contains("Express (1-2 days)  15.00"), 15000));
        summary.findViewById(R.id.complete_order_button).performClick();
        AppRun.settle();
        Activity browser = AppRun.start(ProductDetailsTest.next());
        String thankYou = AppConfig.STORE_URL + "/checkouts/c1/thank_you";
        WebView web = browser.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Both callbacks carry the same thank-you URL, so reacting on each would show the success
        // dialog twice; the count below must be exactly 1.
        client.onPageStarted(web, thankYou, null);
        client.onPageFinished(web, thankYou);
        AppRun.settle();
        String title = browser.getString(R.string.checkout_payment_success_title);
        // Only dialogs still showing that contain the success title in their decor view are
        // counted.
        long shown = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && AppRun.visibleTexts(d.getWindow().getDecorView()).contains(title)).count();
        assertEquals(1, shown);
    }

    @Test
    public void aValidCouponLowersTheTotalAndAnUnknownOneIsRefused() throws Exception {
        Activity summary = summary();
        // An unknown code draws the refusal toast and leaves the discount row at "- 0.00".
        applyCoupon(summary, "BOGUS");
        assertEquals("Unable to find a valid discount matching the code entered", AppRun.latestToast());
        assertEquals("- 0.00", after(AppRun.visibleTexts(summary), "Coupon discount"));

        applyCoupon(summary, "WELCOME10");
        // applyCoupon already returned on the earlier refusal toast, which is still the latest
        // one, so this waits for the success toast itself.
        AppRun.waitFor(() -> "Coupon applied".equals(AppRun.latestToast()), 4000);
        List<String> texts = AppRun.visibleTexts(summary);
        assertEquals("19.00", after(texts, "Cart total"));
        // WELCOME10 takes 10% of the 19.00 cart total: 1.90.
        assertEquals("- 1.90", after(texts, "Coupon discount"));
        assertTrue(texts.contains("Remove"));
    }

    @Test
    public void aNewAddressAbroadBringsItsOwnShippingRates() throws Exception {
        Activity summary = summary();
        summary.findViewById(R.id.change_address_layout).performClick();
        // The address screen is not started; the test plays its part by setting the order's
        // shipping address and sending back its result.
        Intent addresses = ProductDetailsTest.next();
        // the shopper picks an address in London on the address screen, which hands it to the order
        Address london = new Address();
        london.setFirstName("Ann");
        london.setLastName("Lee");
        london.setAddress1("221 Baker Street");
        london.setCity("London");
        london.setCountry("United Kingdom");
        london.setCountryCode("GB");
        london.setZipcode("NW1 6XE");
        london.setPhone("+14155550101");
        AppState.getCurrentOrder().shippingAddress = london;
        // A RESULT_OK with address_changed=true makes the summary show the new address and load
        // the rates for its country.
        shadowOf(summary).receiveResult(addresses, Activity.RESULT_OK, new Intent().putExtra("address_changed", true));
        AppRun.waitFor(() -> AppRun.visibleTexts(summary).contains("International  25.00"), 8000);
        List<String> texts = AppRun.visibleTexts(summary);
        assertTrue(texts.toString(), texts.contains("221 Baker Street") && texts.contains("International  25.00"));
        // The US express rate must be gone, so the rates were replaced, not added to.
        assertFalse(texts.toString(), texts.contains("Express (1-2 days)  15.00"));
    }

    @Test
    public void anAutomaticCouponWithoutItsOwnMessageIsApplied() throws Exception {
        // Both settings are in place before summary() runs, so the coupon is applied while the
        // summary first loads.
        StoreSettings.flag("autoApplyCouponEnabled", "true");
        StoreSettings.addon("auto_coupon", "{\"coupon_code\": \"WELCOME10\"}");
        Activity summary = summary();
        List<String> texts = AppRun.visibleTexts(summary);
        // The 1.90 discount is 10% of 19.00, and the standard 5.00 rate stays chosen.
        assertEquals(texts.toString(), "- 1.90", after(texts, "Coupon discount"));
        assertTrue(texts.toString(), texts.contains("Standard (5-7 days)  5.00") && texts.contains("Make payment - 23.81"));
    }

    @Test
    public void stackedDiscountsComeOffTheCartAndCheckOutWithTheirCodes() {
        // With stacking on, codes are entered in the cart's discount panel, and this test never
        // signs in or opens the summary.
        StoreSettings.flag("stackDiscountsEnabled", "true");
        Activity cart = CartTest.cart(CartTest.add(ProductDetailsTest.home(), "1001", "Classic Tee", "Black", "M"));
        View panel = cart.findViewById(R.id.stack_discount_view);

        // an unknown code is named and left out; WELCOME10 takes 10% off the 19.00 tee
        ((EditText) cart.findViewById(ViewIds.couponCodeInput)).setText("NOPE");
        cart.findViewById(ViewIds.applyCouponButton).performClick();
        AppRun.waitFor(() -> AppRun.visibleTexts(panel).contains("The code NOPE is not valid"), 3000);
        ((EditText) cart.findViewById(ViewIds.couponCodeInput)).setText("WELCOME10");
        cart.findViewById(ViewIds.applyCouponButton).performClick();
        // 19.00 less the 1.90 from WELCOME10 gives 17.10, which shows once the code has been
        // applied.
        AppRun.waitFor(() -> AppRun.visibleTexts(panel).contains("17.10"), 3000);
        List<String> texts = AppRun.visibleTexts(panel);
        assertTrue(texts.toString(), texts.containsAll(List.of("WELCOME10", "19.00", "-1.90", "17.10")));

        cart.findViewById(R.id.checkout_button).performClick();
        Intent pay = ProductDetailsTest.next();
        assertEquals(BrowserActivity.class.getName(), pay.getComponent().getClassName());
        // Checkout skips the native summary and opens the web cart with the applied code in its
        // discount parameter.
        assertTrue(pay.getStringExtra("url"), pay.getStringExtra("url").endsWith("/cart?discount=WELCOME10"));
    }

    @Test
    public void otherPlatformsEndOnTheirSuccessOrFailureScreen() {
        AppRun.online(true);
        // restore() puts the platform back after this test.
        AppConfig.STORE_PLATFORM = "WooCommerce";
        // Each pair is a page URL and the screen that page must end on.
        String[][] ends = {{"https://payments.example/orders/success", OrderSuccessActivity.class.getName()},
                {"https://payments.example/orders/failure", OrderFailureActivity.class.getName()}};
        for (String[] end : ends) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                    .putExtra("url", AppConfig.STORE_URL + "/checkout").putExtra("screenName", "Payment");
            Activity browser = AppRun.start(intent);
            WebView web = browser.findViewById(R.id.webview);
            // For these platforms onPageStarted alone ends payment: the browser finishes and
            // starts the matching screen.
            shadowOf(web).getWebViewClient().onPageStarted(web, end[0], null);
            AppRun.settle();
            assertTrue(browser.isFinishing());
            assertEquals(end[1], ProductDetailsTest.next().getComponent().getClassName());
        }
    }
}

/*
 * Puts products in the cart through their product pages and checks the cart screen's rows,
 * quantities and total by their visible texts. add opens a product with ProductDetailsTest, taps
 * the given option texts, adds it, checks that CartActivity was started and returns that intent,
 * closing the product page; cart starts the intent and waits for rows. A row's texts run name,
 * variant, two prices and quantity, which the row helpers read by ListView child position. Store
 * flags set by a test are undone by StoreSettings.restore after it.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.ViewIds;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.activity.MultiVendorActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The cart: its lines and total, quantities, removal, quantity breaks and min/max, the bottom sheet, split by vendor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CartTest {

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    @After
    public void restore() {
        StoreSettings.restore();
    }

    /** Adds a product from its page, with these options chosen; returns the cart screen the page opens. */
    static Intent add(Activity home, String id, String name, String... options) {
        // Options are chosen by their visible text; the cart intent is captured rather than
        // started here, so several products can be added before the cart is opened.
        Activity page = ProductDetailsTest.open(home, id, name);
        for (String option : options) AppRun.tap(page, option);
        page.findViewById(R.id.add_to_cart_button).performClick();
        AppRun.settle();
        Intent cart = ProductDetailsTest.next();
        assertEquals(CartActivity.class.getName(), cart.getComponent().getClassName());
        page.finish();
        return cart;
    }

    static Activity cart(Intent intent) {
        Activity cart = AppRun.start(intent);
        // A settle follows the wait so work queued as the rows appear also runs before anything is
        // read.
        AppRun.waitFor(() -> ((ListView) cart.findViewById(R.id.cart_list)).getChildCount() > 0, 3000);
        AppRun.settle();
        return cart;
    }

    private static View row(Activity cart, int position) {
        return ((ListView) cart.findViewById(R.id.cart_list)).getChildAt(position);
    }

    private static List<String> rowTexts(Activity cart, int position) {
        return AppRun.visibleTexts(row(cart, position));
    }

    private static String quantity(Activity cart, int position) {
        List<String> texts = rowTexts(cart, position);
        // The quantity is the row's last visible text, e.g. "1" in [Classic Tee, - Black / M,
        // 19.00, 25.00, 1].
        return texts.get(texts.size() - 1);
    }

    private static String total(Activity cart) {
        // The total is the first visible text under cart_total_text.
        return AppRun.visibleTexts(cart.findViewById(R.id.cart_total_text)).get(0);
    }

    private static void tapRow(Activity cart, int position, int button) {
        row(cart, position).findViewById(button).performClick();
        AppRun.settle();
    }

    @Test
    public void theCartListsWhatWasAddedAndFollowsItsChanges() {
        Activity home = ProductDetailsTest.home();
        add(home, "1001", "Classic Tee", "Black", "M");
        Activity cart = cart(add(home, "1011", "Sport Socks", "S/M"));
        assertEquals("[Classic Tee, - Black / M, 19.00, 25.00, 1]", rowTexts(cart, 0).toString());
        assertEquals("[Sport Socks, - S/M, 9.00, 12.00, 1]", rowTexts(cart, 1).toString());
        // The total adds the first price of each line: 19.00 + 9.00 = 28.00; one plus on the tee
        // gives 2 × 19.00 + 9.00 = 47.00, and removing the socks leaves 38.00.
        assertEquals("28.00", total(cart));

        tapRow(cart, 0, R.id.plus_iv);
        assertEquals("2", quantity(cart, 0));
        assertEquals("47.00", total(cart));

        // remove the socks from the row's menu
        tapRow(cart, 1, R.id.overflow_imageview);
        // The row's overflow menu is a PopupWindow, taken from the shadow application.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(AppRun.tap(menu.getContentView(), "Remove"));
        assertEquals(1, ((ListView) cart.findViewById(R.id.cart_list)).getCount());
        assertEquals("38.00", total(cart));

        // the cart is kept
        Activity again = cart(new Intent(RuntimeEnvironment.getApplication(), CartActivity.class));
        // A new cart screen shows the same line at quantity 2 and the same total, so the cart
        // outlives its activity.
        assertEquals("[Classic Tee, - Black / M, 19.00, 25.00, 2]", rowTexts(again, 0).toString());
        assertEquals("38.00", total(again));
    }

    @Test
    public void quantityBreaksRepriceALineAndMinMaxLimitsHoldIt() {
        StoreSettings.flag("quantityBreaksEnabled", "true");
        StoreSettings.flag("minMaxifyEnabled", "true");
        // The message templates are JSON strings with placeholders; below, the cap's limits fill
        // them as "Baseball Cap: at most 4" and "at least 2".
        StoreSettings.flag("minMaxifyCombineProductMaximumAlertMsg", "\"{{ProductName}}: at most {{ProductMaxQuantity}}\"");
        StoreSettings.flag("minMaxifyCombineProductMinimumAlertMsg", "\"{{ProductName}}: at least {{ProductMinQuantity}}\"");
        Activity home = ProductDetailsTest.home();
        add(home, "1011", "Sport Socks", "S/M");
        Activity cart = cart(add(home, "1010", "Baseball Cap", "Navy"));

        // three pairs reach the 3+ tier: 7.00 each, kept when the cart opens again
        tapRow(cart, 0, R.id.plus_iv);
        // Two pairs still cost 9.00 each; the third moves the line into the 3+ tier at 7.00, and
        // "3+" is appended to the variant text.
        assertEquals("[Sport Socks, - S/M, 9.00, 12.00, 2]", rowTexts(cart, 0).toString());
        tapRow(cart, 0, R.id.plus_iv);
        assertEquals("[Sport Socks, - S/M 3+, 7.00, 12.00, 3]", rowTexts(cart, 0).toString());
        Activity again = cart(new Intent(RuntimeEnvironment.getApplication(), CartActivity.class));
        assertEquals("[Sport Socks, - S/M 3+, 7.00, 12.00, 3]", rowTexts(again, 0).toString());
        // The socks now add 3 × 7.00 = 21.00 to the total; the rest is the cap's line.
        assertEquals("42.00", total(again));

        // the cap sells 2 to 4 at a time
        for (int i = 0; i < 3; i++) tapRow(again, 1, R.id.plus_iv);
        assertEquals("4", quantity(again, 1));
        tapRow(again, 1, R.id.plus_iv);
        // A plus past 4 shows the maximum message and leaves the quantity at 4; the dialog is
        // dismissed before the next taps.
        assertTrue(AppRun.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Baseball Cap: at most 4"));
        assertEquals("4", quantity(again, 1));
        ShadowDialog.getLatestDialog().dismiss();
        tapRow(again, 1, R.id.minus_iv);
        tapRow(again, 1, R.id.minus_iv);
        assertEquals("2", quantity(again, 1));
        tapRow(again, 1, R.id.minus_iv);
        // A minus below 2 shows the minimum message and leaves the quantity at 2.
        assertTrue(AppRun.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Baseball Cap: at least 2"));
        assertEquals("2", quantity(again, 1));
    }

    @Test
    public void theBottomSheetShowsTheCartAndCheckoutSplitsItByVendor() {
        StoreSettings.flag("cartBottomSheetEnabled", "true");
        // The ribbon's pages flag is a JSON string naming only the home page.
        StoreSettings.flag("cart_ribbon_enabled_pages", "\"home\"");
        StoreSettings.flag("multiVendorCheckoutEnabled", "true");
        Activity home = ProductDetailsTest.home();
        add(home, "1001", "Classic Tee", "White", "S");
        add(home, "1012", "Leather Wallet");

        // A fresh launch opens the shop, whose bottom sheet must show the kept cart, with the
        // texts "2" and "54.00".
        Activity again = AppRun.start(AppRun.launchIntent());
        Activity shop = AppRun.follow(again, 3000);
        View sheet = shop.findViewById(R.id.cartBottomSheetWidget);
        assertTrue(sheet.isShown());
        List<String> texts = AppRun.visibleTexts(sheet);
        assertTrue(texts.toString(), texts.contains("2") && texts.contains("54.00"));
        sheet.findViewById(ViewIds.viewCartTextView).performClick();
        Activity cart = cart(ProductDetailsTest.next());

        // With multi-vendor checkout on, checkout starts MultiVendorActivity, which lists the
        // lines under each vendor's "Sold by" heading.
        cart.findViewById(R.id.checkout_button).performClick();
        Intent split = ProductDetailsTest.next();
        assertEquals(MultiVendorActivity.class.getName(), split.getComponent().getClassName());
        Activity vendors = AppRun.start(split);
        List<String> groups = AppRun.visibleTexts(vendors);
        assertTrue(groups.toString(), groups.contains("Sold by Robin Basics") && groups.contains("Sold by Atelier Nord"));
    }

    @Test
    public void aTypedQuantityAboveTheStockIsCutToTheStock() {
        Activity home = ProductDetailsTest.home();
        Activity cart = cart(add(home, "1001", "Classic Tee", "Black", "M"));
        EditText field = row(cart, 0).findViewById(R.id.quantity);
        field.requestFocus();
        // Typing 9 into the focused field is cut to 6 in the field at once; after focus leaves,
        // the row and total follow: 6 × 19.00 = 114.00.
        field.setText("9");
        assertEquals("6", field.getText().toString());
        field.clearFocus();
        AppRun.settle();
        assertEquals("6", quantity(cart, 0));
        assertEquals("114.00", total(cart));
    }
}

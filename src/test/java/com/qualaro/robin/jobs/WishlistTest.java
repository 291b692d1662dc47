/*
 * Drives the wishlist screens under Robolectric against backends started once for the class.
 * Products are hearted on their detail pages and the wishlist is opened from the home toolbar; its
 * rows are then opened, removed, shared or sent to the cart. The tests share static state: store
 * settings, the signed-in session and the backend's "pages" settings, which restore() puts back
 * after every test. Two tests swap the wishlist_page setting and keep the old value in
 * wishlistPage for restore(). Asynchronous work is awaited with AppRun.waitFor or AppRun.settle
 * before anything is asserted.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.GridView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.WishlistActivity;
import com.qualaro.robin.storage.CartHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.core.model.UserSession;

/** The wishlist: products hearted on their pages, opened, removed, shared and put in the cart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WishlistTest {

    /**
     * The backend's wishlist_page setting as it was before a test replaced it. JUnit builds a
     * fresh instance per test, so this is null unless that test saved it.
     */
    private JsonElement wishlistPage;

    /**
     * Static, so the backends start once and serve every test of the class.
     */
    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    @After
    public void restore() {
        // Runs after every test, pass or fail, so flags, a sign-in and a swapped page setting
        // never carry into the next test.
        StoreSettings.restore();
        UserSession.logoutUser();
        JsonObject pages = AppRun.backend().storeSettings().getAsJsonObject("pages");
        // The key is removed first and only a saved value is added back, so when wishlistPage is
        // null the key is left absent.
        pages.remove("wishlist_page");
        if (wishlistPage != null) pages.add("wishlist_page", wishlistPage);
    }

    /** Hearts the products on their pages, then opens the wishlist with the home page's toolbar button. */
    private static Activity wishlistOf(String[][] products) {
        // The home activity stays open for the whole loop, and its toolbar opens the wishlist at
        // the end.
        Activity home = ProductDetailsTest.home();
        for (String[] product : products) {
            // Each entry is {product id, product name}; the id picks the product page.
            Activity page = ProductDetailsTest.open(home, product[0], product[1]);
            page.findViewById(R.id.wishlist_icon).performClick();
            // Waits up to 3000 ms for the "Added" toast so each heart is stored before its page
            // closes; the wait's result is not asserted here.
            AppRun.waitFor(() -> AppRun.latestToast() != null && AppRun.latestToast().startsWith("Added"), 3000);
            page.finish();
        }
        home.findViewById(R.id.wishlistButton).performClick();
        // The click only fires an intent, so it is checked to target WishlistActivity and then
        // started by hand.
        Intent next = ProductDetailsTest.next();
        assertEquals(WishlistActivity.class.getName(), next.getComponent().getClassName());
        Activity wishlist = AppRun.start(next);
        // The first product's name on screen marks the list as loaded, within 4000 ms.
        AppRun.waitFor(() -> AppRun.visibleTexts(wishlist).contains(products[0][1]), 4000);
        return wishlist;
    }

    @Test
    public void viewTheWishlistOpenAProductAndRemoveThemAll() {
        Activity wishlist = wishlistOf(new String[][]{{"1003", "Pocket Tee"}, {"1009", "Wool Beanie"}});
        List<String> texts = AppRun.visibleTexts(wishlist);
        assertTrue(texts.toString(), texts.containsAll(List.of("Pocket Tee", "24.00", "Wool Beanie", "18.00")));

        assertTrue(AppRun.tap(wishlist, "Pocket Tee"));
        Intent product = ProductDetailsTest.next();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        // Tapping the name fires a ProductDetailsActivity intent carrying the row's product id,
        // here 1003 for Pocket Tee.
        assertEquals("1003", product.getStringExtra("productID"));

        GridView list = wishlist.findViewById(R.id.favlist);
        // Both removals go through the first cell. After the first removal the remaining product
        // moves up to index 0, so the adapter count drops from 2 to 1 and then to 0.
        list.getChildAt(0).findViewById(R.id.product_remove).performClick();
        AppRun.settle();
        assertEquals("Removed from wishlist", AppRun.latestToast());
        assertEquals(1, list.getAdapter().getCount());
        list.getChildAt(0).findViewById(R.id.product_remove).performClick();
        AppRun.settle();
        // Neither id may remain stored, and the empty-wishlist layout must be shown.
        assertFalse(CartHelper.isInWishlist("1003", null) || CartHelper.isInWishlist("1009", null));
        assertTrue(wishlist.findViewById(R.id.empty_fav_layout).isShown());
    }

    /** The first cell's heart in a listing, as the grid binds it (at the top or the bottom). */
    private static View heart(Activity listing) {
        View cell = ((GridView) listing.findViewById(R.id.grid_view)).getChildAt(0);
        View top = cell.findViewById(R.id.wishlist_layout);
        // The top heart is used when it exists and is shown, otherwise the bottom one.
        return top != null && top.isShown() ? top : cell.findViewById(R.id.wishlist_layout_bottom);
    }

    @Test
    public void aHeartTheServerDoesNotTakeTurnsBack() throws Exception {
        StoreSettings.flag("productWishlistFlagEnabled", "true");
        Activity guest = BrowseTest.open("url", "/collections/all", "Clothing");
        // As a guest, the heart is kept on the device, which the assert on the product id checks.
        heart(guest).performClick();
        String id = BrowseTest.product(guest, 0).getProductID();
        assertTrue(CartHelper.isInWishlist(id, null));

        // signed in, the heart kept on the device only is taken off: the server doesn't hold it
        CheckoutTest.signIn();
        Activity listing = BrowseTest.open("url", "/collections/all", "Clothing");
        heart(listing).performClick();
        // Signed in, the click must end with the product marked favorite, within 8000 ms.
        assertTrue(AppRun.waitFor(() -> BrowseTest.product(listing, 0).isFavorite, 8000));
        // Advances the listing's frames so the cell is rebound before heart() looks it up again.
        AppRun.frames(listing, 600);
        View heart = heart(listing);
        // The image id depends on which of the two layouts heart() returned.
        ImageView button = heart.findViewById(heart.getId() == R.id.wishlist_layout ? R.id.wish_button : R.id.wish_button_bottom);
        // The button must show the filled heart, matched by the resource its drawable was made
        // from.
        assertEquals(R.drawable.ic_baseline_favorite_36, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertTrue(CartHelper.isInWishlist(id, null));
    }

    @Test
    public void aSignedInShoppersWishlistIsKeptOnTheServerAndShared() throws Exception {
        CheckoutTest.signIn();
        Activity wishlist = wishlistOf(new String[][]{{"1007", "Fleece Crew"}});
        // The share button is expected on a signed-in shopper's wishlist.
        View share = wishlist.findViewById(R.id.fabShare);
        assertTrue(share.isShown());
        share.performClick();
        Intent chooser = ProductDetailsTest.next();
        // The chooser intent wraps the share intent in EXTRA_INTENT, whose EXTRA_TEXT must name
        // the product.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Fleece Crew"));
    }

    @Test
    public void aWishlistedProductGoesToTheCart() {
        JsonObject pages = AppRun.backend().storeSettings().getAsJsonObject("pages");
        wishlistPage = pages.get("wishlist_page");
        // With get_from_api set, rows are read from wishlist_grid_view instead of favlist;
        // show_plus_minus goes with the trigger clicked below.
        pages.add("wishlist_page", JsonParser.parseString("{\"config\": {\"get_from_api\": true, \"show_plus_minus\": true}}"));
        Activity wishlist = wishlistOf(new String[][]{{"1008", "Canvas Tote"}});
        GridView grid = wishlist.findViewById(R.id.wishlist_grid_view);
        // The trigger adds the row's product to the cart, which is confirmed by the toast and by
        // the first cart product's name.
        grid.getChildAt(0).findViewById(R.id.plus_minus_trigger_layout).performClick();
        AppRun.settle();
        assertEquals("Product added to cart", AppRun.latestToast());
        assertEquals("Canvas Tote", CartHelper.getCartProducts(null, "").get(0).getName());
    }

    @Test
    public void aSignedInShoppersWishlistFillsTheGrid() throws Exception {
        CheckoutTest.signIn();
        JsonObject pages = AppRun.backend().storeSettings().getAsJsonObject("pages");
        wishlistPage = pages.get("wishlist_page");
        pages.add("wishlist_page", JsonParser.parseString("{\"config\": {\"get_from_api\": true}}"));
        Activity wishlist = wishlistOf(new String[][]{{"1008", "Canvas Tote"}});
        GridView grid = wishlist.findViewById(R.id.wishlist_grid_view);
        // The grid binds asynchronously, so its children are awaited for up to 3000 ms.
        AppRun.waitFor(() -> grid.getChildCount() > 0, 3000);
        assertTrue(AppRun.visibleTexts(grid).toString(), AppRun.visibleTexts(grid).contains("Canvas Tote"));
        // With the grid filled, the rlWishList view must not be shown.
        assertFalse(wishlist.findViewById(R.id.rlWishList).isShown());
    }
}

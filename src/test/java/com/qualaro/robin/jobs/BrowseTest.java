/*
 * Drives the product listing, SearchResultsActivity, as the home page opens it, then works its
 * controls and checks the products in the grid's adapter. open builds an ActionItem and passes it
 * to NavigationUtils.openDeepLink; shown and product read the ProductGridView adapter. openFilter,
 * check and returnFilter carry a filter round trip by hand: the intent the listing started is
 * taken from the shadow application and started, and its result is fed back with receiveResult.
 * Tests that change store settings or flags rely on the restore after each test to start from the
 * default setup.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.FilterActivity;
import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.widget.gridview.ProductGridView;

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

import java.lang.reflect.Field;
import java.util.List;

import app.data.model.Product;
import model.ActionItem;

/** Browsing a collection or category from the home page: grid and list, sort, filter, next page, share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseTest {

    @BeforeClass
    public static void backends() throws Exception {
        // Backends start once for the class; the product counts asserted below come from them.
        AppRun.startBackends();
    }

    @After
    public void restore() {
        StoreSettings.restore();
    }

    /** Opens a store link from the home page, as its category tiles do; returns the listing once its products show. */
    static SearchResultsActivity open(String type, String value, String name) {
        Activity home = AppRun.follow(AppRun.launch(), 3000);
        // The item's type and value pick what opens, e.g. "url" with "/collections/all" or
        // "category" with "11"; name is the title it opens under.
        ActionItem item = new ActionItem();
        item.setName(name);
        item.setType(type);
        item.setValue(value);
        NavigationUtils.openDeepLink(home, home, item, "Home");
        Activity screen = AppRun.follow(home, 1500);
        assertEquals(SearchResultsActivity.class, screen.getClass());
        ProductGridView grid = screen.findViewById(R.id.grid_view);
        // The wait's result is not checked, so a listing that never fills is still returned and
        // the count assertions are what fail.
        AppRun.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 5000);
        return (SearchResultsActivity) screen;
    }

    static int shown(Activity screen) {
        ProductGridView grid = screen.findViewById(R.id.grid_view);
        // Returns 0 while the grid has no adapter yet, so it can be polled before the listing
        // loads.
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
    }

    static Product product(Activity screen, int position) {
        ProductGridView grid = screen.findViewById(R.id.grid_view);
        // Position indexes the adapter, not the laid-out children, so products scrolled out of
        // view can still be read.
        return (Product) grid.getAdapter().getItem(position);
    }

    /** Opens the filter screen from the listing; returns it, with the intent the listing started it with in its intent. */
    private static Activity openFilter(Activity screen) {
        screen.findViewById(R.id.filter_layout).performClick();
        // Under Robolectric the click only records the started intent; starting that same intent
        // hands the filter screen the listing's extras.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), started.getComponent().getClassName());
        return AppRun.start(started);
    }

    private static void check(Activity filter, int row) {
        ListView values = filter.findViewById(R.id.filter_value_lists);
        // row is a child index of the value list, so it counts only rows laid out; row 0 is the
        // first value shown.
        CheckBox box = values.getChildAt(row).findViewById(R.id.filter_value_check);
        // With single selection, checking a box finishes the filter screen itself; with
        // multi-selection apply_button has to be pressed, as the later test shows.
        box.setChecked(true);
    }

    /** Hands the filter screen's result back to the listing and waits for the narrowed list. */
    private static String returnFilter(Activity filter, Activity screen) {
        assertTrue(filter.isFinishing());
        Intent result = shadowOf(filter).getResultIntent();
        // The filter's own intent serves as the request, the listing reloads with the result, and
        // the filter extra, a JSON object string, is returned.
        shadowOf(screen).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), result);
        AppRun.waitFor(() -> shown(screen) > 0, 5000);
        return result.getStringExtra("filter");
    }

    @Test
    public void browseACollection() throws Exception {
        SearchResultsActivity screen = open("url", "/collections/all", "Clothing");
        ProductGridView grid = screen.findViewById(R.id.grid_view);
        // The first page holds 6 products; a second page adds 6 more, 12 in all.
        assertEquals(6, shown(screen));
        assertTrue(AppRun.visibleTexts(screen).contains("Classic Tee"));

        // the next page loads at the end of the list
        AppRun.scrollToEnd(screen.findViewById(R.id.scroll_view));
        AppRun.waitFor(() -> shown(screen) == 12, 5000);
        assertEquals(12, shown(screen));

        // list, then grid again
        screen.findViewById(R.id.display_type).performClick();
        AppRun.settle();
        // display_type switches between one column and two.
        assertEquals(1, grid.getNumColumns());
        screen.findViewById(R.id.display_type).performClick();
        AppRun.settle();
        assertEquals(2, grid.getNumColumns());

        // sort: price, low to high
        screen.findViewById(R.id.sort_layout).performClick();
        AppRun.settle();
        ListView sorts = ShadowDialog.getLatestDialog().findViewById(R.id.sort_params_listview);
        assertTrue(AppRun.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Price: low to high"));
        // Position 2 is the sort checked below: every neighbouring pair of selling prices must be
        // non-decreasing.
        sorts.performItemClick(null, 2, 2);
        AppRun.waitFor(() -> shown(screen) > 0, 5000);
        for (int i = 1; i < shown(screen); i++) {
            assertTrue(product(screen, i - 1).getSellingPrice() <= product(screen, i).getSellingPrice());
        }

        // filter: product type Accessories narrows the list to the five accessories
        Activity filter = openFilter(screen);
        assertTrue(AppRun.visibleTexts(filter).contains("Accessories (5)"));
        check(filter, 0);
        // One chosen value is sent as a plain string; several become an array, as the
        // multi-selection test shows.
        assertEquals("{\"product_type\":\"Accessories\"}", returnFilter(filter, screen));
        assertEquals(5, shown(screen));
        for (int i = 0; i < 5; i++) assertEquals("Accessories", product(screen, i).getProductType());

        // share the collection
        screen.findViewById(R.id.share_type).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The share intent comes wrapped in a chooser, so the ACTION_SEND intent is read from its
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/collections/all"));
    }

    @Test
    public void aSubCollectionOpensOnceAfterMorePagesLoaded() {
        // show_subcategories shows the horizontal list of subcollections; after the second page, a
        // tap on one must start exactly one screen, so the next started intent is null.
        StoreSettings.page("search-results-page", "config.show_subcategories", "true");
        SearchResultsActivity screen = open("url", "/collections/all", "Clothing");
        AppRun.scrollToEnd(screen.findViewById(R.id.scroll_view));
        AppRun.waitFor(() -> shown(screen) == 12, 5000);
        assertTrue(AppRun.tap(screen.findViewById(R.id.subitems_horrizontal_list), "T-Shirts"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("t-shirts", opened.getStringExtra("handle"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void autoLoadingStopsOnceAFilteredCollectionRunsOut() throws Exception {
        // With auto_load_pages on, the listing could keep requesting pages; after filtering to the
        // five accessories, currentPage must stop moving.
        StoreSettings.page("search-results-page", "config.auto_load_pages", "true");
        SearchResultsActivity screen = open("url", "/collections/all", "Clothing");
        Activity filter = openFilter(screen);
        check(filter, 0);
        returnFilter(filter, screen);
        assertEquals(5, shown(screen));
        // currentPage is private, so it is read by reflection.
        Field page = SearchResultsActivity.class.getDeclaredField("currentPage");
        page.setAccessible(true);
        // A condition that never holds makes waitFor just run the app for its full time; the two
        // reads, one wait apart, must match.
        AppRun.waitFor(() -> false, 1000);
        int reached = page.getInt(screen);
        AppRun.waitFor(() -> false, 1000);
        assertEquals(reached, page.getInt(screen));
    }

    @Test
    public void chosenValuesOfOneFilterCombineAndResetBringsAllBack() throws Exception {
        // With multi-selection the filter screen stays open after each check and sends the choice
        // only on apply.
        StoreSettings.flag("multiSelectionFilterEnabled", "true");
        SearchResultsActivity screen = open("url", "/collections/all", "Clothing");

        Activity filter = openFilter(screen);
        check(filter, 0);
        check(filter, 1);
        assertFalse(filter.isFinishing());
        filter.findViewById(R.id.apply_button).performClick();
        JSONObject chosen = new JSONObject(returnFilter(filter, screen));
        assertEquals("[\"Accessories\",\"Hoodies\"]", chosen.getJSONArray("product_type").toString());
        // Neither chosen type is T-Shirts, so no listed product may be one.
        for (int i = 0; i < shown(screen); i++) assertFalse(product(screen, i).getProductType().equals("T-Shirts"));

        // the choice is kept for the next opening; clearing it lists everything again
        filter = openFilter(screen);
        ListView values = filter.findViewById(R.id.filter_value_lists);
        // The earlier choice is checked again when the filter reopens; clear then apply sends "{}"
        // and the full first page of 6 comes back.
        assertTrue(((CheckBox) values.getChildAt(0).findViewById(R.id.filter_value_check)).isChecked());
        filter.findViewById(R.id.clear_button).performClick();
        filter.findViewById(R.id.apply_button).performClick();
        assertEquals("{}", returnFilter(filter, screen));
        List<String> texts = AppRun.visibleTexts(screen);
        assertTrue(texts.contains("Classic Tee"));
        assertEquals(6, shown(screen));
    }

    @Test
    public void aCategoryListsItsProductsAndSharesItsStoreAddress() {
        // A category opens by its id, yet its share text ends with the collection path of its
        // handle.
        SearchResultsActivity screen = open("category", "11", "T-Shirts");
        assertEquals(4, shown(screen));
        assertTrue(AppRun.visibleTexts(screen).contains("T-Shirts"));
        screen.findViewById(R.id.share_type).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/collections/t-shirts"));
    }
}

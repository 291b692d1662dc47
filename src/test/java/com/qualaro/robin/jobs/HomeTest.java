/*
 * Checks the home page built from the store's settings: widgets and their taps, bottom-bar
 * switching, the drawer's tree, toolbar and chat buttons, and back handling. Each test starts from
 * a fresh launch followed to HomeActivity in open(), and reset() restores any settings a test
 * changed, so a test that edits settings relaunches itself to see them. Taps are judged by the
 * intents they queue, read through next() and reduced to class names by screen(). views() walks a
 * view tree to find widgets that have no resource id, such as the slider, web views and lists.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.SearchActivity;
import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.robin.activity.WishlistActivity;
import com.qualaro.robin.fragment.MainFragment;
import com.qualaro.widget.dynamic.list.ListWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.core.model.AppConfig;

/**
 * The home page: the store's configured widgets with the stand-in's data, the bottom bar's
 * tabs, the drawer's category tree, the toolbar's buttons and the chat button; back twice leaves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest {

    /**
     * Replaced by tests that relaunch after changing settings, so later lines act on the rebuilt
     * page.
     */
    private Activity home;

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    @Before
    public void open() {
        home = AppRun.follow(AppRun.launch(), 3000);
        assertEquals(HomeActivity.class, home.getClass());
    }

    @After
    public void reset() {
        // Settings edits would otherwise carry into the next test, since the backend is shared by
        // the whole class.
        StoreSettings.restore();
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * A null intent gives null, so a tap that started nothing fails the equals assertion instead
     * of throwing.
     */
    static String screen(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Depth-first walk that includes the root itself; for a ViewGroup holding a ViewPager, asking
     * for ViewPager returns a one-element list with that pager, and nested matches come after
     * their ancestors.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    @Test
    public void theHomePageShowsEachWidgetWithTheStoresData() {
        View page = home.findViewById(R.id.home_fragment);
        List<String> texts = AppRun.visibleTexts(page);
        // titles, categories, product rows with the stand-in's products and prices, links, videos
        for (String text : new String[]{"Shop by category", "T-Shirts", "Best sellers", "Classic Tee", "19.00", "Zip Hoodie",
                "Quick add", "Striped Tee", "Collections", "Help", "Shipping", "Returns", "Our story", "Lookbook", "Live replays"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
        // the slider holds both banners
        ViewPager slider = views(page, ViewPager.class).get(0);
        // get(0) throws if no ViewPager exists, so a missing slider fails here rather than at the
        // count.
        assertEquals(2, slider.getAdapter().getCount());
        // the HTML widget shows the store's text
        boolean story = false;
        for (WebView web : views(page, WebView.class)) {
            // The shadow returns null for a WebView that never loaded data, hence the guard before
            // reading its data.
            String data = shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
            // OR-accumulating means any one WebView holding the text is enough.
            story |= data != null && data.contains("Simple clothes, made to last.");
        }
        assertTrue(story);

        // Both taps are checked in order through the queue, so each next() must match the tap just
        // made.
        assertTrue(AppRun.tap(page, "Classic Tee"));
        Intent product = next();
        assertEquals(ProductDetailsActivity.class.getName(), screen(product));
        assertEquals("1001", product.getStringExtra("productID"));
        assertTrue(AppRun.tap(page, "T-Shirts"));
        Intent category = next();
        assertEquals(SearchResultsActivity.class.getName(), screen(category));
        assertEquals("t-shirts", category.getStringExtra("handle"));
    }

    @Test
    public void theBottomBarSwitchesPages() {
        Menu menu = HomeActivity.bottomNav.getMenu();
        assertEquals(5, menu.size());
        assertEquals("Shop", menu.getItem(1).getTitle().toString());

        // The bar's views are found by the plain ids 0, 1 and 3; the assertions tie id 1 to the
        // page titled Shop, 3 to the cart page and 0 back to home.
        HomeActivity.bottomNav.findViewById(1).performClick();
        AppRun.settle();
        // MainFragment.currentPage is a static field, so it reflects the last switch made anywhere
        // in the process.
        assertEquals("collection", MainFragment.currentPage);
        assertEquals("Shop", ((android.widget.TextView) home.findViewById(R.id.toolbar_title)).getText().toString());
        // The search bar is shown on home only, as the return to home below confirms.
        assertFalse(home.findViewById(R.id.home_search_bar).isShown());
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(home.findViewById(R.id.home_fragment)).contains("All collections"), 3000));
        assertFalse(AppRun.visibleTexts(home.findViewById(R.id.home_fragment)).contains("Best sellers"));

        HomeActivity.bottomNav.findViewById(3).performClick();
        AppRun.settle();
        assertEquals("cart", MainFragment.currentPage);

        HomeActivity.bottomNav.findViewById(0).performClick();
        AppRun.settle();
        assertEquals("home", MainFragment.currentPage);
        assertTrue(home.findViewById(R.id.home_search_bar).isShown());
        assertTrue(AppRun.visibleTexts(home.findViewById(R.id.home_fragment)).contains("Best sellers"));
    }

    @Test
    public void aTabForAnotherConfiguredPageShowsThatPage() {
        // deepCopy gives a separate tree, so set() changes only the copy; the store itself changes
        // only through StoreSettings.page, which reset() undoes.
        JsonArray bar = AppRun.backend().storeSettings().getAsJsonObject("pages").getAsJsonObject("home")
                .getAsJsonArray("bottomBarAttributeList").deepCopy();
        bar.set(1, JsonParser.parseString("{\"page_handle\": \"new-arrivals\", \"title\": \"New\", \"translate_key\": \"\", \"icon\": \"\"}"));
        StoreSettings.page("home", "bottomBarAttributeList", bar.toString());
        // Relaunched after the edit so the bar is built from the changed list.
        home = AppRun.follow(AppRun.launch(), 3000);
        HomeActivity.bottomNav.findViewById(1).performClick();
        AppRun.settle();
        assertEquals("new-arrivals", MainFragment.currentPage);
        // The longer 8000 ms wait allows the other page's widgets to load before its first title
        // is looked for.
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(home.findViewById(R.id.home_fragment)).contains("Just in"), 8000));
        assertFalse(AppRun.visibleTexts(home.findViewById(R.id.home_fragment)).contains("Best sellers"));
    }

    @Test
    public void theDrawerShowsTheCategoryTreeAndOpensACategory() {
        Toolbar toolbar = home.findViewById(R.id.home_toolbar);
        for (ImageButton button : views(toolbar, ImageButton.class)) {
            // The navigation button is found by matching the toolbar's navigation drawable by
            // identity, since it has no id of its own.
            if (button.getDrawable() == toolbar.getNavigationIcon()) button.performClick();
        }
        // This click opens the drawer with animation, unlike openDrawer(drawer, false) elsewhere,
        // so frames are run before checking it is open.
        AppRun.frames(home, 600);
        DrawerLayout drawerLayout = home.findViewById(R.id.drawer);
        View drawer = home.findViewById(R.id.drawer_linearlayout);
        assertTrue(drawerLayout.isDrawerOpen(drawer));
        List<String> texts = AppRun.visibleTexts(drawer);
        // Hoodies must be hidden until its parent Clothing is tapped, as the next lines check.
        assertTrue(texts.toString(), texts.contains("Clothing") && texts.contains("Accessories") && !texts.contains("Hoodies"));

        assertTrue(AppRun.tap(drawer, "Clothing"));
        texts = AppRun.visibleTexts(drawer);
        assertTrue(texts.toString(), texts.contains("T-Shirts") && texts.contains("Hoodies"));
        assertTrue(AppRun.tap(drawer, "Hoodies"));
        Intent category = next();
        assertEquals(SearchResultsActivity.class.getName(), screen(category));
        assertEquals("hoodies", category.getStringExtra("handle"));
    }

    @Test
    public void theCategoryListOpensACategoryWithoutChildren() {
        for (ListWidget list : views(home.findViewById(R.id.home_fragment), ListWidget.class)) {
            // Only the list showing Accessories is tapped; if none shows it, next() returns null
            // and the class check fails.
            if (AppRun.visibleTexts(list).contains("Accessories")) assertTrue(AppRun.tap(list, "Accessories"));
        }
        Intent category = next();
        assertEquals(SearchResultsActivity.class.getName(), screen(category));
        assertEquals("accessories", category.getStringExtra("handle"));
    }

    @Test
    public void theCategoryListOpensACategoryWithoutChildrenFromTheDrawer() {
        // the "All categories" list (the page's other list holds the help links)
        for (ListWidget list : views(home.findViewById(R.id.home_fragment), ListWidget.class)) {
            // The following next() must return the Hoodies intent, so tapping Clothing here must
            // queue no intent of its own.
            if (AppRun.visibleTexts(list).contains("Clothing")) assertTrue(AppRun.tap(list, "Clothing"));
        }
        DrawerLayout drawerLayout = home.findViewById(R.id.drawer);
        View drawer = home.findViewById(R.id.drawer_linearlayout);
        // The drawer must already list Hoodies when opened, or the tap below fails.
        drawerLayout.openDrawer(drawer, false);
        AppRun.settle();
        assertTrue(AppRun.tap(drawer, "Hoodies"));
        Intent category = next();
        assertEquals(SearchResultsActivity.class.getName(), screen(category));
        assertEquals("hoodies", category.getStringExtra("handle"));
    }

    @Test
    public void theToolbarAndChatButtonsOpenTheirScreens() {
        home.findViewById(R.id.cartButton).performClick();
        assertEquals(CartActivity.class.getName(), screen(next()));
        home.findViewById(R.id.searchButton).performClick();
        assertEquals(SearchActivity.class.getName(), screen(next()));
        home.findViewById(R.id.wishlistButton).performClick();
        assertEquals(WishlistActivity.class.getName(), screen(next()));
        home.findViewById(R.id.home_search_bar).performClick();
        assertEquals(SearchActivity.class.getName(), screen(next()));

        // the store's chat: WhatsApp with its number
        View chat = home.findViewById(R.id.fab);
        assertTrue(chat.isShown());
        chat.performClick();
        Intent whatsApp = next();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        // The chat button opens a view intent whose data is a web link built from the store's chat
        // number.
        assertEquals("https://wa.me/15550100100", whatsApp.getDataString());
    }

    @Test
    public void aWebChatLeftOnARecreatedHomePageTakesNoBackPress() {
        // StoreSettings.set takes raw JSON, hence the escaped quotes around the URL; these two
        // values make the chat button open a web chat.
        StoreSettings.set("chat", "chatType", "0");
        StoreSettings.set("chat", "chatValue", "\"" + AppConfig.STORE_URL + "/pages/contact\"");
        // A controller is built here, rather than using home, because only a controller can
        // recreate the activity below.
        ActivityController<HomeActivity> page = Robolectric.buildActivity(HomeActivity.class,
                AppRun.follow(AppRun.launch(), 3000).getIntent()).setup().visible();
        View content = page.get().findViewById(android.R.id.content);
        // Counted before the click, since the page may already hold WebViews such as the HTML
        // widget; exactly one more must appear.
        int webViews = views(content, WebView.class).size();
        page.get().findViewById(R.id.fab).performClick();
        AppRun.settle();
        assertEquals(webViews + 1, views(content, WebView.class).size());

        // After recreation the first back press must reach the exit prompt instead of being taken
        // by the web chat left from before.
        page.recreate();
        AppRun.settle();
        page.get().onBackPressed();
        assertEquals("Press back again to exit", AppRun.latestToast());
    }

    @Test
    public void aToolbarButtonGivenItsOwnActionOpensThatAndTheOthersKeepTheirs() {
        // The dotted path targets the toolbar's data; only the wishlist button gets its own search
        // action, so the search button must keep its default screen.
        StoreSettings.page("home", "toolbarProperties.data", "{\"imageurl\": \"\", \"wishlist\": {\"name\": \"Tees\", \"type\": \"search\", \"value\": \"tee\"}}");
        home = AppRun.follow(AppRun.launch(), 3000);
        home.findViewById(R.id.wishlistButton).performClick();
        Intent search = next();
        assertEquals(SearchResultsActivity.class.getName(), screen(search));
        assertEquals("tee", search.getStringExtra("keyword"));
        home.findViewById(R.id.searchButton).performClick();
        assertEquals(SearchActivity.class.getName(), screen(next()));
    }

    @Test
    public void backFirstClosesTheDrawerThenAsksThenLeaves() {
        DrawerLayout drawerLayout = home.findViewById(R.id.drawer);
        View drawer = home.findViewById(R.id.drawer_linearlayout);
        drawerLayout.openDrawer(drawer, false);
        // The first press only closes the drawer and does not count toward leaving.
        home.onBackPressed();
        AppRun.frames(home, 600);
        assertFalse(drawerLayout.isDrawerOpen(drawer));
        assertFalse(home.isFinishing());

        home.onBackPressed();
        assertEquals("Press back again to exit", AppRun.latestToast());
        assertFalse(home.isFinishing());
        // A second press right after the prompt finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}

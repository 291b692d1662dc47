/*
 * Drives the search screen under Robolectric against backends started once for the class.
 * openSearch reaches the search screen from the launcher through home. type sets the query and
 * waits for an expected string. submit fires the keyboard's search action and starts whatever
 * activity that queued. After each test, settings changed through StoreSettings are undone and any
 * signed-in user is logged out, so flags and sessions do not carry into the next test. Recent
 * searches and saved alerts are checked by starting a new search screen after a search and reading
 * its visible texts.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.SearchActivity;
import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.robin.fragment.SearchFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.core.model.UserSession;

/** Search from the home page and its search tab: suggestions while typing, results, history, saved-search alerts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest {

    /**
     * Runs once before every test in the class; each test launches the app, so the backends must
     * already be up.
     */
    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    /**
     * Runs after each test: StoreSettings.restore replays its undo steps in reverse order and
     * empties them, then the session is logged out, so every test starts signed out with the
     * original settings.
     */
    @After
    public void restore() {
        StoreSettings.restore();
        UserSession.logoutUser();
    }

    /** The search screen, opened with the home page's toolbar button. */
    private static Activity openSearch() {
        // The launcher is followed through the screens it opens until home; the search button then
        // queues one more activity, which the second follow starts with a shorter limit.
        Activity home = AppRun.follow(AppRun.launch(), 3000);
        home.findViewById(R.id.searchButton).performClick();
        Activity search = AppRun.follow(home, 1000);
        // Failing here on the wrong screen gives a clearer message than a missing view later.
        assertEquals(SearchActivity.class, search.getClass());
        return search;
    }

    /**
     * Setting the text is what makes the screen look up suggestions. The result of waitFor is
     * ignored, so a text that never appears shows up only in the caller's later assertions.
     */
    private static void type(Activity search, String text, String expected) {
        EditText input = search.findViewById(R.id.suggestion_product_textview);
        input.setText(text);
        AppRun.waitFor(() -> AppRun.visibleTexts(search).contains(expected), 4000);
    }

    /** Presses the keyboard's search key; returns the screen it opens, if any. */
    private static Activity submit(Activity search) {
        EditText input = search.findViewById(R.id.suggestion_product_textview);
        // Calls the editor action directly, as the keyboard's search key would; any activity the
        // screen asks to start stays in the shadow application's queue, which the next line reads.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Null means the action queued nothing, as with an empty query; otherwise the intent is
        // really started so the caller gets a live screen to inspect.
        return next == null ? null : AppRun.start(next);
    }

    /**
     * Waits for one known title as a sign the list has loaded, then returns a single snapshot of
     * the visible texts for the caller to check other titles against.
     */
    private static List<String> resultsOf(Activity results, String expected) {
        AppRun.waitFor(() -> AppRun.visibleTexts(results).contains(expected), 4000);
        return AppRun.visibleTexts(results);
    }

    @Test
    public void searchForAKeyword() {
        Activity search = openSearch();
        // Zip Hoodie is only the wait target; the snapshot taken after it must also hold the other
        // matches and leave out Classic Tee.
        type(search, "hood", "Zip Hoodie");
        List<String> suggestions = AppRun.visibleTexts(search);
        // The whole list is the failure message, so a missing suggestion shows what appeared
        // instead.
        assertTrue(suggestions.toString(), suggestions.contains("Pullover Hoodie"));
        assertTrue(suggestions.contains("hoodies"));
        // Both "hoodies" and "Hoodies" are asserted, so the list must hold them as two separate
        // entries.
        assertTrue(suggestions.contains("Hoodies"));
        assertFalse(suggestions.contains("Classic Tee"));

        Activity results = submit(search);
        assertEquals(SearchResultsActivity.class, results.getClass());
        // Fleece Crew is what the wait keys on; Zip Hoodie must be in the same snapshot and
        // Classic Tee must not.
        List<String> found = resultsOf(results, "Fleece Crew");
        assertTrue(found.contains("Zip Hoodie"));
        assertFalse(found.contains("Classic Tee"));

        // the next search screen offers it again among the recent searches
        Activity again = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        // The query typed above, "hood", is now listed; tapping it queues a new search whose
        // intent carries it in the "keyword" extra.
        assertTrue(AppRun.visibleTexts(again).contains("hood"));
        assertTrue(AppRun.tap(again, "hood"));
        Intent rerun = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("hood", rerun.getStringExtra("keyword"));
    }

    @Test
    public void noMatchShowsNoProductsAndAnEmptyQueryStartsNoSearch() {
        Activity search = openSearch();
        // With no match, the wait ends when the empty-result message appears.
        type(search, "zzzz", "No products found");
        assertTrue(AppRun.visibleTexts(search).contains("No products found"));

        // Clearing the text brings back the recent-searches section, and submitting the empty
        // query queues nothing, so submit returns null.
        type(search, "", "Recent searches");
        assertTrue(AppRun.visibleTexts(search).contains("Recent searches"));
        assertNull(submit(search));
    }

    @Test
    public void aSignedInShopperSubscribesToAKeywordAndSeesItListed() throws Exception {
        // The flag is switched on only for this test; restore puts the old value back afterwards.
        StoreSettings.flag("savedSearchNotifEnabled", "true");
        Activity search = openSearch();
        type(search, "fleece", "Fleece Crew");
        Activity results = submit(search);
        resultsOf(results, "Fleece Crew");
        assertTrue(AppRun.tap(results, "Get alerts for this search"));
        // While nobody is signed in, asking for alerts only shows a log-in prompt and subscribes
        // nothing.
        assertEquals("Please register or log in", AppRun.latestToast());

        // Signs the user in straight from a log-in-shaped response without going through the
        // log-in screen; the logout after the test undoes it.
        UserSession.initCurrentUserForLogin(new JSONObject("{\"data\": {\"id\": \"6200000001\", \"email\": \"ann.lee@example.com\","
                + " \"first_name\": \"Ann\", \"last_name\": \"Lee\"}}"));
        assertTrue(AppRun.tap(results, "Get alerts for this search"));
        // String.valueOf turns "no toast yet" into the text "null", so the poll does not throw
        // before the confirmation appears.
        AppRun.waitFor(() -> String.valueOf(AppRun.latestToast()).contains("fleece"), 4000);
        assertEquals("We will tell you about new products matching \"fleece\"", AppRun.latestToast());

        // A new search screen started after subscribing lists the saved alerts under their own
        // heading.
        Activity again = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        AppRun.waitFor(() -> AppRun.visibleTexts(again).contains("fleece"), 4000);
        List<String> texts = AppRun.visibleTexts(again);
        assertTrue(texts.contains("Saved search alerts"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("hoodie")));
    }

    @Test
    public void theSearchTabSuggestsProductsAndOpensOne() {
        // Copies the home page's bottom-bar entries and swaps the third entry (index 2) for a
        // search tab. Without deepCopy, set would change the very array StoreSettings.page keeps
        // as the value to restore.
        JsonArray bar = AppRun.backend().storeSettings().getAsJsonObject("pages").getAsJsonObject("home")
                .getAsJsonArray("bottomBarAttributeList").deepCopy();
        bar.set(2, JsonParser.parseString("{\"page_handle\": \"search\", \"title\": \"Search\", \"translate_key\": \"\", \"icon\": \"\"}"));
        StoreSettings.page("home", "bottomBarAttributeList", bar.toString());
        Activity home = AppRun.follow(AppRun.launch(), 3000);
        BottomNavigationView nav = home.findViewById(R.id.navigation);
        // Index 2 is the entry replaced above; settle lets the fragment switch finish before the
        // tab's view is read.
        nav.setSelectedItemId(nav.getMenu().getItem(2).getItemId());
        AppRun.settle();
        View tab = searchTab(home).getView();

        ((EditText) tab.findViewById(R.id.suggestion_product_textview)).setText("hood");
        AppRun.waitFor(() -> AppRun.visibleTexts(tab).contains("Zip Hoodie"), 4000);
        assertFalse(AppRun.visibleTexts(tab).contains("Classic Tee"));
        // Tapping a suggested product queues the product screen with the product's id, 1005, in
        // the "productID" extra.
        assertTrue(AppRun.tap(tab, "Zip Hoodie"));
        Intent product = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("1005", product.getStringExtra("productID"));
    }

    /**
     * Looks at the activity's fragments and one level of their children, returning the first
     * SearchFragment found. Deeper nesting is not searched, and finding none fails the test.
     */
    private static Fragment searchTab(Activity home) {
        for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchFragment) return f;
            for (Fragment child : f.getChildFragmentManager().getFragments()) if (child instanceof SearchFragment) return child;
        }
        throw new AssertionError("no search tab");
    }
}

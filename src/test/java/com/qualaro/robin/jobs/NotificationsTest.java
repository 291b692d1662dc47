/*
 * Checks the notifications inbox under Robolectric against the shared backends. The inbox is
 * reached from the drawer through the inbox helper, or from a bottom-bar tab that is set up in the
 * page config. Tests read visible texts and view visibility; one test instead inspects the intent
 * that a tap started. The bottom-bar test and the empty-inbox test change process-wide state (the
 * default pages JSON and the API base URL). Both put that state back in finally blocks, so later
 * tests see the normal store.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.NotificationActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.core.model.AppConfig;
import standin.rest.RestServer;

/** The notifications inbox, opened from the drawer, lists what the store sent; an empty one says so. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationsTest {

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    /**
     * Launches the app, follows it to the home screen and opens the inbox from the drawer menu. It
     * then waits up to 5000 ms for the loading shimmer to disappear, so callers read the finished
     * list rather than placeholders. It does not fail if the shimmer is still visible; the
     * callers' own assertions catch that.
     */
    static Activity inbox() {
        Activity home = AppRun.follow(AppRun.launch(), 4000);
        assertTrue(AppRun.tapInMenu(home, "Notifications"));
        Activity inbox = AppRun.follow(home, 2000);
        assertEquals(NotificationActivity.class, inbox.getClass());
        AppRun.waitFor(() -> inbox.findViewById(R.id.shimmerFrameLayout).getVisibility() == View.GONE, 5000);
        return inbox;
    }

    @Test
    public void theInboxListsTheStoresNotifications() {
        Activity inbox = inbox();
        List<String> texts = AppRun.visibleTexts(inbox);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Summer sale is on", "Up to 20% off tees and hoodies.",
                "New arrivals", "Back in stock", "The Wool Beanie is back.")));
        // The empty state must stay hidden while the list has entries.
        assertEquals(View.GONE, inbox.findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void aNotificationOpensWhatItPointsAt() {
        Activity inbox = inbox();
        assertTrue(AppRun.tap(inbox, "Back in stock"));
        // The tap is checked through the intent it started, without opening the product page. The
        // target product id and the source extra both travel in that intent.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1009", opened.getStringExtra("productID"));
        assertEquals("Notification", opened.getStringExtra("source"));
    }

    /** A store whose bottom bar has an inbox tab: the tab lists the same notifications. */
    @Test
    public void theInboxTabListsThemToo() throws Exception {
        // A first launch reaches the home screen before the bottom bar is edited. Only the home
        // screen started below sees the edited tab.
        AppRun.follow(AppRun.launch(), 4000);
        // Index 2 is the third bottom-bar entry. Its handle and title are saved so the finally
        // block can restore them in the shared default pages JSON.
        JSONObject tab = AppConfig.DEFAULT_PAGES_JSON.getJSONObject("home").getJSONArray("bottomBarAttributeList").getJSONObject(2);
        String handle = tab.getString("page_handle"), title = tab.getString("title");
        // put returns the same JSONObject, so the handle and title changes chain onto one tab.
        tab.put("page_handle", AppConfig.BOTTOM_BAR_NOTIFICATION).put("title", "Inbox");
        try {
            Activity home = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
            // bottomNav is a static field of HomeActivity, set by the instance started above. The
            // title of menu item 2 shows that the tab was built from the edited entry.
            assertEquals("Inbox", HomeActivity.bottomNav.getMenu().getItem(2).getTitle().toString());
            // The tab is found by view id 2, the same number as its menu index.
            HomeActivity.bottomNav.findViewById(2).performClick();
            AppRun.settle();
            assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(home).contains("Summer sale is on"), 5000));
            assertTrue(AppRun.visibleTexts(home).containsAll(Arrays.asList("New arrivals", "The Wool Beanie is back.")));
        } finally {
            tab.put("page_handle", handle).put("title", title);
        }
    }

    @Test
    public void anEmptyInboxShowsItsEmptyState() throws Exception {
        // Builds a separate store by copying each file of the stub backend's data directory into a
        // new temp directory, so the shared data is not edited.
        File data = Files.createTempDirectory("store").toFile();
        for (File file : new File("stubs/backend/data").listFiles()) Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        File restFile = new File(data, "rest.json");
        JsonObject rest = JsonParser.parseString(new String(Files.readAllBytes(restFile.toPath()), "UTF-8")).getAsJsonObject();
        // Replaces the notifications entry of the copied rest.json with an empty array. That empty
        // list is what this store serves for the inbox.
        rest.add("notifications", new JsonArray());
        Files.write(restFile.toPath(), rest.toString().getBytes("UTF-8"));
        RestServer quietStore = new RestServer(data);
        String baseUrl = AppConfig.BASE_API_URL;
        try {
            Activity home = AppRun.follow(AppRun.launch(), 4000);
            // The base URL is switched only after the home screen has loaded from the normal
            // backends, so only the inbox requests reach the empty store. The port that start
            // returns goes into the URL.
            AppConfig.BASE_API_URL = "http://localhost:" + quietStore.start(0) + "/api";
            assertTrue(AppRun.tapInMenu(home, "Notifications"));
            Activity inbox = AppRun.follow(home, 2000);
            assertTrue(AppRun.waitFor(() -> inbox.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE, 5000));
            // With no entries, the list view is hidden and the empty layout's description text
            // shows instead.
            assertEquals(View.GONE, inbox.findViewById(R.id.notif_list).getVisibility());
            assertTrue(AppRun.visibleTexts(inbox).contains(inbox.getString(R.string.empty_notifications_description)));
        } finally {
            // Restores the shared base URL before stopping the server, so later tests talk to the
            // normal backends again.
            AppConfig.BASE_API_URL = baseUrl;
            quietStore.stop();
        }
    }
}

/*
 * Checks the merchant analytics screen against the REST data behind it. Each test logs a merchant
 * in through PreviewLoginTest, fetches the expected figures with PushSendTest.rest, opens the
 * analytics screen from the profile, and compares its visible texts tab by tab in a four-page
 * ViewPager. The class switches to the preview build before any test and back to the shop build
 * after all of them, and resets the merchant after each test, so one test's login never reaches
 * the next.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.ui.appanalytics.activity.AppAnalyticsActivityKt;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The app's analytics from the merchant's profile: the event, funnel, push-history and
 * product tabs show the stand-in's figures for the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppAnalyticsTest {

    /**
     * The preview build must be in place before any merchant login below.
     */
    @BeforeClass
    public static void previewBuild() throws Exception {
        PreviewLoginTest.previewBuild();
    }

    @AfterClass
    public static void shopBuild() {
        // Restores the shop build so later test classes run against the shop app.
        PreviewLoginTest.shopBuild();
    }

    @After
    public void reset() {
        PreviewLoginTest.resetMerchant();
    }

    private static List<String> page(Activity screen, ViewPager pager, int position) {
        // Switches the pager without animation, lets pending work run, then returns every visible
        // text on the whole screen.
        pager.setCurrentItem(position, false);
        AppRun.settle();
        return AppRun.visibleTexts(screen);
    }

    @Test
    public void theFiguresComeBackWhenTheScreenIsRecreated() throws Exception {
        Activity profile = PreviewLoginTest.logIn("robin-demo", "2468");
        profile.findViewById(R.id.txtClientProfileAnalytics).performClick();
        Activity opened = AppRun.follow(profile, 1500);
        // The screen is rebuilt from the intent the profile started, under an ActivityController,
        // so recreate can later destroy and rebuild it in place.
        ActivityController<AppAnalyticsActivityKt> screen =
                Robolectric.buildActivity(AppAnalyticsActivityKt.class, opened.getIntent()).setup().visible();
        String users = opened.getString(R.string.number_of_logged_in_users);
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(screen.get()).contains(users), 8000));
        // The expected label is the first entry of most_visited_products in the response's data
        // object.
        String mostViewed = PushSendTest.rest("api/v4/analytics/fetchAll?appid=robin-demo").getAsJsonObject("data")
                .getAsJsonArray("most_visited_products").get(0).getAsJsonObject().get("label").getAsString();
        assertTrue(page(screen.get(), screen.get().findViewById(R.id.analyticsViewPager), 3).contains(mostViewed));
        screen.recreate();
        // After recreation either text is accepted, as the rebuilt pager may show the first tab or
        // the products tab it was left on; the products tab is then checked again.
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(screen.get()).contains(users)
                || AppRun.visibleTexts(screen.get()).contains(mostViewed), 8000));
        assertTrue(page(screen.get(), screen.get().findViewById(R.id.analyticsViewPager), 3).contains(mostViewed));
    }

    @Test
    public void theTabsShowTheStandInsFigures() throws Exception {
        Activity profile = PreviewLoginTest.logIn("robin-demo", "2468");
        JsonObject figures = PushSendTest.rest("api/v4/analytics/fetchAll?appid=robin-demo").getAsJsonObject("data");
        JsonObject pushes = PushSendTest.rest("api/v4/pushnotication/analytics?appid=robin-demo&page=1");

        profile.findViewById(R.id.txtClientProfileAnalytics).performClick();
        Activity screen = AppRun.follow(profile, 1500);
        assertEquals(AppAnalyticsActivityKt.class, screen.getClass());
        ViewPager pager = screen.findViewById(R.id.analyticsViewPager);
        // The adapter may not be set right away, so the test waits for it with exactly four pages:
        // events, funnel, push history and products at positions 0 to 3.
        assertTrue(AppRun.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4, 3000));

        List<String> events = page(screen, pager, 0);
        assertTrue(events.contains(screen.getString(R.string.number_of_logged_in_users)));
        assertTrue(events.contains(figures.get("mobile_session_count").getAsString()));
        assertTrue(events.contains(figures.get("total_installs").getAsString()));

        List<String> funnel = page(screen, pager, 1);
        JsonObject counts = figures.getAsJsonObject("app_funnel");
        // A funnel row is one text of label, a space and the count read as an int, e.g. a count of
        // 12 must appear as the label followed by " 12".
        assertTrue(funnel.contains(screen.getString(R.string.product_viewed) + " " + counts.get("most_product_visited_count").getAsInt()));
        assertTrue(funnel.contains(screen.getString(R.string.purchased) + " " + counts.get("order_data_count").getAsInt()));

        List<String> history = page(screen, pager, 2);
        // Each notification title on the first page of the push analytics must show on the history
        // tab.
        for (JsonElement sent : pushes.getAsJsonArray("notifications")) {
            assertTrue(history.contains(sent.getAsJsonObject().get("title").getAsString()));
        }

        List<String> products = page(screen, pager, 3);
        JsonObject mostViewed = figures.getAsJsonArray("most_visited_products").get(0).getAsJsonObject();
        assertTrue(products.contains(mostViewed.get("label").getAsString()));
        // The product's count is compared as a string, exactly as the response gives it.
        assertTrue(products.contains(mostViewed.get("label_doc_count").getAsString()));
    }
}

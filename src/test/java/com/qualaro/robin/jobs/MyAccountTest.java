/*
 * Drives the account screens under Robolectric against backends started once per class. Each test
 * logs in or registers through the shared Accounts helpers and may switch store flags through
 * StoreSettings. It then reads the visible texts and the visibility of views on the screen it
 * reaches. The @After step logs out and restores the flags, so every test begins signed out with
 * default settings. The drawer test also edits the backend's first order in place and puts its
 * status back in a finally block, because that JSON object is shared with the other tests.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.JsonObject;
import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.MyAccountActivity;
import com.qualaro.robin.storage.Prefs;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.model.UserSession;

/**
 * The account page of the account tab (and the drawer's "My account" screen) shows the
 * customer, the last order with its status, the default address and the rewards row where the store
 * has rewards; logging out ends the session and shows the login page again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyAccountTest {

    /**
     * These are the texts the account page should show for the seeded customer, in a fixed order.
     * The drawer test swaps the status entry by its index, so the status string must stay unique
     * in this list.
     */
    private static final List<String> ANN = Arrays.asList("Ann Lee", "+14155550101", Accounts.EMAIL, "#1002", "Shipped",
            "12 Market Street", "Apt 4", "San Francisco", "94105");

    /**
     * Runs once before any test in the class, and the backends stay up for all of them.
     */
    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    /**
     * Runs after each test, even a failing one, so a session or a flag left by one test cannot
     * change what the next one sees.
     */
    @After
    public void logOut() {
        UserSession.logoutUser();
        StoreSettings.restore();
    }

    @Test
    public void theAccountTabShowsTheCustomerHerLastOrderAndDefaultAddress() {
        // The rewards row should show only with this flag on. The next test turns off this flag
        // and the other rewards flag to see the row gone.
        StoreSettings.flag("flitsEnabled", "true");
        Activity home = Accounts.logIn(Accounts.EMAIL, Accounts.PASSWORD);
        // Waits up to 5000 ms for the recent-order block to appear. Reading texts before it shows
        // could miss the order number and status.
        assertTrue(AppRun.waitFor(() -> Accounts.shown(home, R.id.recent_order_container), 5000));

        List<String> texts = AppRun.visibleTexts(home);
        // containsAll ignores order and extra texts, so the page may show more than these. The
        // texts list is passed as the message, so a failure prints what was on screen.
        assertTrue(texts.toString(), texts.containsAll(ANN));
        assertTrue(Accounts.shown(home, R.id.rewards_layout));
    }

    @Test
    public void withoutRewardsTheRowIsGoneAndANewCustomerIsAskedForAnAddress() {
        StoreSettings.flag("flitsEnabled", "false");
        StoreSettings.flag("rewardifyFlagEnabled", "false");
        // A freshly registered customer has no orders and no addresses, so the order and
        // default-address blocks should stay hidden.
        Accounts.register("Eve", "Hart");
        Activity home = Accounts.accountTab();
        // No view is expected to appear here, so this condition is never true; the call simply
        // lets 1500 ms of loading pass before the checks.
        AppRun.waitFor(() -> false, 1500);

        assertTrue(AppRun.visibleTexts(home).contains("Eve Hart"));
        assertFalse(Accounts.shown(home, R.id.rewards_layout));
        assertFalse(Accounts.shown(home, R.id.recent_order_container));
        assertFalse(Accounts.shown(home, R.id.default_address_layout));
        assertTrue(Accounts.shown(home, R.id.addnew_address_layout));
    }

    @Test
    public void logOutEndsTheSessionAndShowsTheLoginPage() {
        Activity home = Accounts.logIn(Accounts.EMAIL, Accounts.PASSWORD);
        // Logging in stores the password in preferences. Logging out must reset it to the empty
        // string rather than keep the old value.
        assertEquals(Accounts.PASSWORD, Prefs.getString("CustomerPassword"));
        assertTrue(AppRun.tap(home, "Logout"));

        assertNull(UserSession.getCurrentUser());
        assertEquals("", Prefs.getString("CustomerPassword"));
        List<String> texts = AppRun.visibleTexts(home);
        // The reset-password link marks the login page. The customer's name must also be gone,
        // which shows the account page was replaced.
        assertTrue(texts.toString(), texts.contains("Having trouble? Reset password") && !texts.contains("Ann Lee"));
    }

    /** Here the last order is still pending: its status shows as the store translates it. */
    @Test
    public void theDrawersAccountScreenShowsTheSameAndLogsOut() {
        // Takes the backend's first order, the one the account page shows, and edits it in place.
        // The finally block restores the status that the other tests expect.
        JsonObject last = AppRun.backend().orders().get(0);
        last.addProperty("order_status", "Pending");
        try {
            Activity home = Accounts.logIn(Accounts.EMAIL, Accounts.PASSWORD);
            ((DrawerLayout) home.findViewById(R.id.drawer)).openDrawer(home.findViewById(R.id.drawer_linearlayout), false);
            // The drawer item may not be tappable at once, so the tap is retried until it succeeds
            // or 5000 ms pass.
            assertTrue(AppRun.waitFor(() -> AppRun.tap(home, "My account"), 5000));
            Activity account = AppRun.follow(home, 1500);
            assertEquals(MyAccountActivity.class, account.getClass());
            assertTrue(AppRun.waitFor(() -> Accounts.shown(account, R.id.recent_order_container), 5000));
            List<String> texts = AppRun.visibleTexts(account);
            // Copies the expected texts with the status slot swapped, so the shared list stays
            // unchanged.
            List<String> pending = new ArrayList<>(ANN);
            pending.set(ANN.indexOf("Shipped"), "Pending");
            assertTrue(texts.toString(), texts.containsAll(pending));

            assertTrue(AppRun.tap(account, "Logout"));
            assertNull(UserSession.getCurrentUser());
            // Logging out from this screen also closes it, which isFinishing reports.
            assertTrue(account.isFinishing());
        } finally {
            last.addProperty("order_status", "Shipped");
        }
    }
}

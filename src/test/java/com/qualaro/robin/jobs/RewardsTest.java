/*
 * Signs a customer in by setting the user session directly, opens the drawer's "My rewards" entry,
 * and checks which rewards screen it leads to and what that screen shows. With the flags as they
 * start, the entry opens the store-credit screen with its balance and history. Other tests switch
 * FeatureFlags to get the cancellable-reward variant of that screen, or the points screen with its
 * two pages of rewards to redeem and ways to earn. FeatureFlags, the session and the pending
 * coupon code are static, so reset puts them back after each test. The static helpers are
 * package-visible for use by other tests.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.ViewIds;
import com.qualaro.robin.activity.OrderSummaryActivity;
import com.qualaro.robin.activity.RewardsActivity;
import com.qualaro.robin.kotlin.ui.growaverewards.activity.GrowaveRewardsActivityKt;
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import app.core.model.FeatureFlags;
import app.core.model.UserSession;

/**
 * The signed-in customer's rewards from the drawer: store credit (balance and history, Flits or Rewardify)
 * or Growave points (rewards to redeem, ways to earn).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RewardsTest {

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    @After
    public void reset() {
        // Each rewards test signs a customer in, so the session is cleared before the next one.
        UserSession.logoutUser();
        FeatureFlags.growaveEnabled = false;
        FeatureFlags.growaveRewardsEnabled = false;
        FeatureFlags.loyaltyProgramEnabled = false;
        FeatureFlags.rewardifyFlagEnabled = false;
        // Clears the coupon code that the copy test stores for the order summary.
        OrderSummaryActivity.pendingCouponCode = "";
    }

    /** Signs in a customer of the stand-in, as the log-in screen leaves the session. */
    static void signIn(String customerId, String email) {
        UserSession user = new UserSession();
        // The id is the Base64 of a global-id string ending in the customer number; NO_WRAP keeps
        // it on one line with no trailing newline.
        user.id = Base64.encodeToString(("gid://shopify/Customer/" + customerId).getBytes(), Base64.NO_WRAP);
        user.email = email;
        user.firstName = "Ann";
        user.name = "Ann";
        // Becomes the current user without any network call, so the menu treats the customer as
        // signed in.
        UserSession.setCurrentUser(user);
    }

    static Activity rewards(Class<? extends Activity> expected) {
        // Waits up to 4 s for the first screen to hand over to the home activity.
        Activity home = AppRun.follow(AppRun.launch(), 4000);
        assertTrue(AppRun.tapInMenu(home, "My rewards"));
        Activity rewards = AppRun.follow(home, 2000);
        // Callers pass the screen class that their flags should lead to.
        assertEquals(expected, rewards.getClass());
        return rewards;
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void storeCreditShowsTheBalanceAndItsHistory() {
        signIn("6200000001", "ann.lee@example.com");
        Activity credits = rewards(RewardsActivity.class);
        // The history row shows only after loading, so its text is awaited before the totals are
        // read.
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(credits).contains("Welcome bonus"), 5000));
        // The totals agree with each other: 98 earned minus 40 spent leaves 58.
        assertEquals("58", text(credits, R.id.current_credit_textview));
        assertEquals("98", text(credits, R.id.earned_credit_textview));
        assertEquals("40", text(credits, R.id.spent_credit_textview));
        List<String> texts = AppRun.visibleTexts(credits);
        // containsAll checks several rows at once, with the whole text list as the failure
        // message.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Order #1001", "Redeemed for $10 off", "-40")));
    }

    @Test
    public void signedOutTheRewardsLinkAsksToLogIn() {
        Activity home = AppRun.follow(AppRun.launch(), 4000);
        assertTrue(AppRun.tapInMenu(home, "My rewards"));
        // Signed out, the entry starts the login activity instead, read back from the shadow
        // application's started intents.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivityKt.class.getName(), login.getComponent().getClassName());
        assertEquals("reward", login.getStringExtra("source"));
    }

    /** Rewardify: a redeemed reward's code is copied for the checkout, and cancelling it gives its points back. */
    @Test
    public void aRedeemedRewardCanBeCopiedOrCancelled() {
        signIn("6200000002", "omar@example.com");
        Activity home = AppRun.follow(AppRun.launch(), 4000);
        // The flags are changed after launch and before the menu tap whose target this test reads.
        FeatureFlags.flitsEnabled = false;
        FeatureFlags.rewardifyFlagEnabled = true;
        assertTrue(AppRun.tapInMenu(home, "My rewards"));
        Activity credits = AppRun.follow(home, 2000);
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(credits).contains("RWD-3QX7"), 5000));
        // This variant shows two decimals, unlike the whole numbers of the first test.
        assertEquals("30.00", text(credits, R.id.current_credit_textview));

        View redeemed = row(credits, "Redeemed for $5 off");
        redeemed.findViewById(R.id.credit_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) credits.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("RWD-3QX7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also stores the code as the pending coupon for the order summary.
        assertEquals("RWD-3QX7", OrderSummaryActivity.pendingCouponCode);

        redeemed.findViewById(R.id.credit_cancel).performClick();
        // Cancelling returns the reward's points: 30.00 plus 20 gives 50.00.
        assertTrue(AppRun.waitFor(() -> text(credits, R.id.current_credit_textview).equals("50.00"), 5000));
        // The cancelled reward's row is gone from the history.
        assertTrue(!AppRun.visibleTexts(credits).contains("Redeemed for $5 off"));
        FeatureFlags.flitsEnabled = true;
    }

    /**
     * Compares each direct child's description text exactly and returns the first match. Only the
     * list's current child views are searched. Throws an AssertionError naming the description
     * when none matches.
     */
    static View row(Activity activity, String description) {
        ViewGroup list = activity.findViewById(R.id.credit_history_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.credit_description)).getText().toString().equals(description)) return row;
        }
        throw new AssertionError("no row " + description);
    }

    /** Growave's rewards screen, opened from the menu by this signed-in customer where the store uses Growave. */
    static Activity growave(String customerId, String email) {
        // Signed in before launch, so the app starts with the session in place.
        signIn(customerId, email);
        Activity home = AppRun.follow(AppRun.launch(), 4000);
        // Both flags are set after launch and before the menu tap, and the assertion below checks
        // they lead to the points screen.
        FeatureFlags.growaveEnabled = true;
        FeatureFlags.growaveRewardsEnabled = true;
        assertTrue(AppRun.tapInMenu(home, "My rewards"));
        Activity growave = AppRun.follow(home, 2000);
        assertEquals(GrowaveRewardsActivityKt.class, growave.getClass());
        return growave;
    }

    @Test
    public void growaveRewardsAreRedeemedWithPointsAndTheBalanceGoesDown() {
        Activity growave = growave("6200000001", "ann.lee@example.com");
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(growave).contains("$15 off your order"), 5000));
        // Parsed as a float because the points text may carry decimals such as "100.00".
        float before = Float.parseFloat(text(growave, ViewIds.tvPoints));

        View reward = rewardRow(growave, ViewIds.rvRewards, "$15 off your order");
        ((TextView) reward.findViewById(R.id.reward_action)).performClick();
        // The row is looked up again on every poll, since the list may rebind its rows after
        // redeeming; it passes once the row shows a code starting with "GW-".
        assertTrue(AppRun.waitFor(() -> ((TextView) rewardRow(growave, ViewIds.rvRewards, "$15 off your order").findViewById(R.id.reward_code))
                .getText().toString().startsWith("GW-"), 5000));

        // A fresh screen loads the balance again, rather than trusting the first screen's state.
        Activity again = AppRun.start(new Intent(growave, GrowaveRewardsActivityKt.class));
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(again).contains("$15 off your order"), 5000));
        // The $15 reward costs 250 points, compared with a 0.001 tolerance for float rounding.
        assertEquals(before - 250, Float.parseFloat(text(again, ViewIds.tvPoints)), 0.001);
    }

    @Test
    public void theGrowaveRewardsListComesBackWhenTheScreenIsRecreated() {
        Activity growave = growave("6200000001", "ann.lee@example.com");
        // A controller-managed copy is needed because only an ActivityController can recreate the
        // screen.
        ActivityController<GrowaveRewardsActivityKt> screen =
                Robolectric.buildActivity(GrowaveRewardsActivityKt.class, growave.getIntent()).setup().visible();
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(screen.get()).contains("$15 off your order"), 8000));
        screen.recreate();
        // After recreation the list must load again, within the same 8 s as the first load.
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(screen.get()).contains("$15 off your order"), 8000));
    }

    /** The birthday gift is claimed with the birth date; its points come whichever of the two the server takes first. */
    @Test
    public void theBirthdayGiftsPointsComeWithTheBirthDate() {
        Activity growave = growave("6200000002", "omar@example.com");
        FeatureFlags.loyaltyProgramEnabled = true;
        ((ViewPager2) growave.findViewById(ViewIds.vpRewards)).setCurrentItem(1, false);
        // Page 1 of the pager holds the ways to earn, and "+100 points" shows they have loaded.
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(growave).contains("+100 points"), 5000));
        rewardRow(growave, ViewIds.rvEarnRewards, "Celebrate your birthday").findViewById(R.id.reward_action).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.edtDatePicker)).setText("1990-03-05");
        popup.findViewById(R.id.btnSave).performClick();
        // The popup closes once the server accepts the date.
        assertTrue(AppRun.waitFor(() -> !popup.isShowing(), 5000));

        // Points may arrive after the save reply, so each retry, for up to 6 s, opens a fresh
        // screen and waits 3 s for points text. The check passes once the text reads "100.00", the
        // +100 offered.
        assertTrue(AppRun.waitFor(() -> {
            Activity again = AppRun.start(new Intent(growave, GrowaveRewardsActivityKt.class));
            AppRun.waitFor(() -> !text(again, ViewIds.tvPoints).isEmpty(), 3000);
            return text(again, ViewIds.tvPoints).equals("100.00");
        }, 6000));
    }

    /** A birth date the server refuses (one in the future) leaves the popup open with Save back, to try again. */
    @Test
    public void aRefusedBirthDateLetsTheCustomerTryAgain() {
        Activity growave = growave("6200000001", "ann.lee@example.com");
        ((ViewPager2) growave.findViewById(ViewIds.vpRewards)).setCurrentItem(1, false);
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(growave).contains("+100 points"), 5000));
        rewardRow(growave, ViewIds.rvEarnRewards, "Celebrate your birthday").findViewById(R.id.reward_action).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.edtDatePicker)).setText("2999-03-05");
        popup.findViewById(R.id.btnSave).performClick();
        // A refused date brings the Save button back, so the customer can edit the date and send
        // it again.
        assertTrue(AppRun.waitFor(() -> popup.findViewById(R.id.btnSave).isShown(), 5000));
        assertTrue(popup.isShowing());
        // The loader is hidden again, so the popup is not stuck waiting.
        assertEquals(View.GONE, popup.findViewById(R.id.birthdayLoader).getVisibility());
    }

    /**
     * Works like row, but over a RecyclerView's current child views, matching the reward title
     * exactly. Rows that are not laid out are never found, and none matching throws an
     * AssertionError naming the title.
     */
    static View rewardRow(Activity activity, int listId, String title) {
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.reward_title)).getText().toString().equals(title)) return row;
        }
        throw new AssertionError("no reward " + title);
    }
}

/*
 * Covers password locks under Robolectric. The lockedRoutes flag holds a JSON array of locks, each
 * with an id, path, type and password. The path * locks the whole store, while other paths lock
 * products or a collection. Tests reach the lock screen by launching or by tapping locked content,
 * enter passwords through submit, and read the toast or the next activity. The @After step
 * restores the flags and removes the stored age confirmation.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.robin.kotlin.ui.passwordlock.activity.PasswordLockActivityKt;
import com.qualaro.robin.storage.Prefs;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Password-locked stores, routes and products: the lock screen refuses an empty or wrong
 * password and, given the right one, opens what was locked, which then stays open on this device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PasswordLockTest {

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    @After
    public void reset() {
        StoreSettings.restore();
        Prefs.remove("age_popup_confirmed");
    }

    /** Types the password on the lock screen and submits it. */
    static void submit(Activity lock, String password) {
        ((EditText) lock.findViewById(R.id.passwordEditText)).setText(password);
        lock.findViewById(R.id.submitButton).performClick();
        // Lets the click's work finish, so the caller can read the toast or the next activity
        // right after.
        AppRun.settle();
    }

    @Test
    public void aLockedStoreOpensWithItsPasswordOnly() {
        // A single lock covers every path. The message field is set, but this test only checks how
        // passwords are handled.
        StoreSettings.flag("lockedRoutes", "[{\"id\": \"all\", \"path\": \"*\", \"type\": \"password\", \"password\": \"robin-2024\", \"message\": \"Members only\"}]");
        Activity lock = AppRun.follow(AppRun.launch(), 3000);
        assertEquals(PasswordLockActivityKt.class, lock.getClass());

        submit(lock, "");
        // An empty field and a wrong password each produce their own toast, and neither starts
        // another screen.
        assertEquals("Please enter your password", AppRun.latestToast());
        submit(lock, "robin-2023");
        assertEquals("Invalid password", AppRun.latestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        submit(lock, "robin-2024");
        // The right password leads straight to the home screen. The launch right after shows the
        // password is not asked for again.
        assertEquals(HomeActivity.class, AppRun.follow(lock, 3000).getClass());
        // unlocked for good on this device
        assertEquals(HomeActivity.class, AppRun.follow(AppRun.launch(), 3000).getClass());
    }

    @Test
    public void confirmingTheAgeCheckStillLeadsToTheLock() {
        StoreSettings.flag("agePopupEnabled", "true");
        // Both the age popup and the store lock are on, and the popup comes first.
        StoreSettings.flag("lockedRoutes", "[{\"id\": \"all\", \"path\": \"*\", \"type\": \"password\", \"password\": \"robin-2024\"}]");
        Activity splash = AppRun.follow(AppRun.launch(), 3000);
        // Waits up to 3000 ms for the age dialog. It is a framework AlertDialog, so its positive
        // button is reached through that class.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null, 3000);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(PasswordLockActivityKt.class, AppRun.follow(splash, 3000).getClass());
    }

    @Test
    public void aLockedProductOrRouteOpensAfterItsPassword() {
        // Sets two locks with different passwords, one on the products path and one on the hoodies
        // collection. Each password opens only its own path.
        StoreSettings.flag("lockedRoutes", "[{\"id\": \"p\", \"path\": \"/products\", \"type\": \"password\", \"password\": \"tee\"},"
                + " {\"id\": \"h\", \"path\": \"/collections/hoodies\", \"type\": \"password\", \"password\": \"warm\"}]");
        Activity home = AppRun.follow(AppRun.launch(), 3000);
        assertEquals(HomeActivity.class, home.getClass());

        assertTrue(AppRun.tap(home, "Classic Tee"));
        // The tapped product does not open directly; the next started intent is the lock screen.
        // The following assertion checks that no other intent was started with it.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PasswordLockActivityKt.class.getName(), asked.getComponent().getClassName());
        assertNull("only the lock screen opens", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The lock screen is started from the recorded intent, so it carries what the tap passed
        // along.
        Activity lock = AppRun.start(asked);
        submit(lock, "warm");
        // The collection's password is refused on the product lock.
        assertEquals("Invalid password", AppRun.latestToast());
        submit(lock, "tee");
        Activity product = AppRun.follow(lock, 3000);
        assertEquals(ProductDetailsActivity.class, product.getClass());
        // After the right password, the product page opens with the product that was tapped.
        assertEquals("1001", product.getIntent().getStringExtra("productID"));

        // Tapping the collection on the home screen still asks for a password. The product's
        // password did not unlock it.
        assertTrue(AppRun.tap(home, "Hoodies"));
        lock = AppRun.follow(home, 2000);
        assertEquals(PasswordLockActivityKt.class, lock.getClass());
        submit(lock, "warm");
        Activity hoodies = AppRun.follow(lock, 3000);
        assertEquals(SearchResultsActivity.class, hoodies.getClass());
        // The collection opens as search results, keyed by its handle.
        assertEquals("hoodies", hoodies.getIntent().getStringExtra("handle"));
    }
}

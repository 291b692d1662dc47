/*
 * Launches the app under different store settings and checks which screen it ends on, plus the
 * dialog or toast the splash shows. start() follows the launcher under the current connection
 * state; start(intent) first switches the connection on and starts the given intent. dialog()
 * waits for the latest dialog so that texts() can read its visible strings. After each test the
 * settings, the app id and two saved preference keys are put back, so age confirmation and
 * pre-landing state do not reach later tests. Within a test, ShadowDialog.reset comes before each
 * start whose dialog is read.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.robin.kotlin.data.prefs.PrefsStore;
import com.qualaro.robin.kotlin.ui.onboardingpage.activity.OnBoardingActivity;
import com.qualaro.robin.kotlin.ui.prelandingpage.activity.PreLandingActivity;
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt;
import com.qualaro.robin.storage.Prefs;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.core.model.AppConfig;

/**
 * The start: the store's settings (storedata through the real parser) decide where the
 * launcher goes: a blocking message, the forced update, the age check, or on to the deep link,
 * the push target or home; without a connection the start offers a retry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRoutesTest {

    /**
     * Captured when the class loads, so reset can put it back after anUnknownStoreIsRefused
     * overwrites the static field.
     */
    private static final String APP_ID = AppConfig.APP_ID;

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    @After
    public void reset() {
        StoreSettings.restore();
        AppConfig.APP_ID = APP_ID;
        // Prefs outlives a test (its file is bound once per run)
        Prefs.remove("age_popup_confirmed");
        Prefs.remove("pre_landing_shown");
    }

    /** The launcher, followed through the screens it opens. */
    static Activity start() {
        // Leaves the connection state as it is, so it follows whatever the test set last.
        return AppRun.follow(AppRun.launch(), 3000);
    }

    static Activity start(Intent intent) {
        // Forcing online first means an earlier offline setting cannot send this start to the
        // retry dialog.
        AppRun.online(true);
        return AppRun.follow(AppRun.start(intent), 3000);
    }

    static Dialog dialog() {
        // The latest dialog stays set across starts until ShadowDialog.reset, so without a reset
        // this could return a dialog from an earlier start.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null, 3000);
        return ShadowDialog.getLatestDialog();
    }

    static List<String> texts(Dialog dialog) {
        // Reads from the dialog's window decor view, so the title, message and buttons are all
        // included.
        return AppRun.visibleTexts(dialog.getWindow().getDecorView());
    }

    @Test
    public void anOpenStoreGoesHomeAndEachClosedStateShowsItsMessageInstead() {
        // With unchanged settings the launcher ends on home; the closed states below must instead
        // keep the splash screen open.
        assertEquals(HomeActivity.class, start().getClass());

        StoreSettings.config("MAINTENANCE_MODE_ON", "true");
        Activity screen = start();
        // The splash is where the chain stops, and its dialog carries the maintenance text.
        assertEquals(SplashActivityKt.class, screen.getClass());
        assertTrue(texts(dialog()).contains("The store is under maintenance. Please come back later."));

        StoreSettings.flag("isAppLaunchingSoon", "true");
        // Maintenance is still set, so this start has both states on; the reset makes dialog()
        // wait for this start's own dialog.
        ShadowDialog.reset();
        assertEquals(SplashActivityKt.class, start().getClass());
        // launching soon is told before maintenance
        assertTrue(texts(dialog()).contains("The app is launching soon"));

        // Restoring mid-test clears both earlier changes and empties the undo list, so this case
        // runs with only the inactive-store setting.
        StoreSettings.restore();
        StoreSettings.config("STORE_IS_ACTIVE", "false");
        ShadowDialog.reset();
        assertEquals(SplashActivityKt.class, start().getClass());
        List<String> inactive = texts(dialog());
        // Only the "Message" text is asserted; the full list is the failure message.
        assertTrue(inactive.toString(), inactive.contains("Message"));
    }

    @Test
    public void anOutdatedAppMustUpdateAndGoesNoFurther() {
        StoreSettings.config("SHOULD_FORCE_UDPATE", "true");
        // The add-on supplies the required minimum version (2) and the message the update dialog
        // shows.
        StoreSettings.addon("forcedupdate", "{\"minVersion\": 2, \"message\": \"Please update the app to continue.\"}");
        Activity splash = start();
        assertEquals(SplashActivityKt.class, splash.getClass());
        // The update dialog is an AppCompat AlertDialog, unlike the framework AlertDialog that the
        // age check uses below.
        AlertDialog update = (AlertDialog) dialog();
        assertTrue(texts(update).contains("Please update the app to continue."));

        // Accepting queues a VIEW intent whose address ends with the app's store-listing id, and
        // the splash finishes, so no app screen opens.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=" + AppConfig.PACKAGE_NAME));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theAgeCheckLetsAConfirmedVisitorInOnceAndClosesForOthers() {
        StoreSettings.flag("agePopupEnabled", "true");
        Activity splash = start();
        android.app.AlertDialog age = (android.app.AlertDialog) dialog();
        // Declining closes the splash without queueing any screen.
        age.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.settle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ShadowDialog.reset();
        splash = start();
        age = (android.app.AlertDialog) dialog();
        // Accepting lets the same splash go on to home.
        age.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(HomeActivity.class, AppRun.follow(splash, 3000).getClass());

        // confirmed once on this device: the next start goes straight on
        ShadowDialog.reset();
        assertEquals(HomeActivity.class, start().getClass());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aStoreLinkOpensItsScreenAndAPushOpensItsTarget() {
        // A store collection link ends on the results screen with the collection's handle,
        // "t-shirts", in the "handle" extra.
        Intent link = AppRun.launchIntent().setData(Uri.parse(AppConfig.STORE_URL + "/collections/t-shirts"));
        Activity screen = start(link);
        assertEquals(SearchResultsActivity.class, screen.getClass());
        assertEquals("t-shirts", screen.getIntent().getStringExtra("handle"));

        // Push extras name a target type and value. Type "product" with value 1001 opens that
        // product, and the screen records "Notification" as the source.
        Intent push = AppRun.launchIntent().putExtra("name", "Classic Tee").putExtra("type", "product").putExtra("value", "1001");
        screen = start(push);
        assertEquals(ProductDetailsActivity.class, screen.getClass());
        assertEquals("1001", screen.getIntent().getStringExtra("productID"));
        assertEquals("Notification", screen.getIntent().getStringExtra("source"));

        // a push that names no target opens home
        Intent none = AppRun.launchIntent().putExtra("name", "Hello").putExtra("type", "none").putExtra("value", "");
        assertEquals(HomeActivity.class, start(none).getClass());
    }

    @Test
    public void preLandingComesFirstThenOnboardingThenTheLink() {
        // The same link is started three times and each start ends somewhere different. The third
        // start reaches the link's screen only after a country code is stored for onboarding.
        StoreSettings.flag("onboardPageEnabled", "true");
        StoreSettings.flag("onboardingPreferencesEnabled", "true");
        Intent link = AppRun.launchIntent().setData(Uri.parse(AppConfig.STORE_URL + "/collections/t-shirts"));
        assertEquals(PreLandingActivity.class, start(link).getClass());
        assertEquals(OnBoardingActivity.class, start(link).getClass());
        PrefsStore.INSTANCE.put("ONBOARDING_PAGE_SELECTED_COUNTRY_CODE", "US");
        assertEquals(SearchResultsActivity.class, start(link).getClass());
    }

    @Test
    public void withoutAConnectionTheStartOffersARetryThatGoesOn() {
        // Offline, the splash shows a retry dialog and queues nothing; once back online, the
        // dialog's positive button resumes the start and it ends on home.
        AppRun.online(false);
        Activity splash = AppRun.start(AppRun.launchIntent());
        AlertDialog offline = (AlertDialog) dialog();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        AppRun.online(true);
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(HomeActivity.class, AppRun.follow(splash, 3000).getClass());
    }

    @Test
    public void anUnknownStoreIsRefused() {
        // An app id the backend does not know makes the splash finish with a toast; here the
        // result of waitFor is asserted, so a splash that never finishes fails the test.
        AppConfig.APP_ID = "no-such-store";
        Activity splash = start();
        assertEquals(SplashActivityKt.class, splash.getClass());
        assertTrue(AppRun.waitFor(splash::isFinishing, 3000));
        assertEquals("Please enter a valid store id", AppRun.latestToast());
    }
}

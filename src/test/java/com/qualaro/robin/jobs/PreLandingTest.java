/*
 * Tests the pre-landing page under Robolectric. The @Before step turns the page on with a page
 * JSON that allows skipping, and each test may override flags before launching. Each tap is
 * checked by the intent it starts, read through next. The @After step restores the flags and
 * removes the pre_landing_shown preference. Without that, the next test's launch would go straight
 * to the shop, as the first test's final check shows.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.kotlin.ui.html.HtmlKtActivity;
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt;
import com.qualaro.robin.kotlin.ui.prelandingpage.activity.PreLandingActivity;
import com.qualaro.robin.kotlin.ui.register.activity.RegisterActivityKt;
import com.qualaro.robin.storage.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The pre-landing page a store may put before its shop: Login, Register and Skip each
 * open their screen; it shows at the first start only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PreLandingTest {

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    @Before
    public void preLanding() {
        StoreSettings.flag("onboardPageEnabled", "true");
        // allow_skip true puts a Skip button on the page. The second test replaces this JSON to
        // turn skipping off.
        StoreSettings.flag("onBoardPage", "{\"logo\": \"/images/logo.png\", \"bg_color\": \"#FFFFFF\", \"button_color\": \"#E64A19\", \"allow_skip\": true}");
    }

    @After
    public void reset() {
        StoreSettings.restore();
        Prefs.remove("pre_landing_shown");
    }

    static Intent next() {
        // Returns the next intent started in the app since the last read, or null if there is
        // none. This lets each tap be checked on its own.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void loginRegisterAndSkipOpenTheirScreens() {
        Activity page = AppRun.follow(AppRun.launch(), 3000);
        assertEquals(PreLandingActivity.class, page.getClass());
        assertTrue(AppRun.visibleTexts(page).containsAll(java.util.Arrays.asList("Login", "Register", "Skip")));

        AppRun.tap(page, "Login");
        Intent login = next();
        assertEquals(LoginActivityKt.class.getName(), login.getComponent().getClassName());
        // Both Login and Register carry preLanding as their source extra.
        assertEquals("preLanding", login.getStringExtra("source"));

        AppRun.tap(page, "Register");
        Intent register = next();
        assertEquals(RegisterActivityKt.class.getName(), register.getComponent().getClassName());
        assertEquals("preLanding", register.getStringExtra("source"));

        AppRun.tap(page, "Skip");
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
        // Skip closes the page. The second test checks that Register leaves it open.
        assertTrue(page.isFinishing());

        // shown once: the next start goes to the shop
        assertEquals(HomeActivity.class, AppRun.follow(AppRun.launch(), 3000).getClass());
    }

    @Test
    public void aStoreMayRegisterOnItsOwnPageAndForbidSkipping() {
        // This replaces the whole page JSON, so the logo and colours are gone too; only allow_skip
        // false matters here.
        StoreSettings.flag("onBoardPage", "{\"allow_skip\": false}");
        StoreSettings.flag("customRegistrationUrlEnabled", "true");
        // Points registration at the store's own register page, which the Register button then
        // opens in the HTML screen.
        StoreSettings.flag("customRegistration", "{\"url\": \"" + app.core.model.AppConfig.STORE_URL + "/pages/register\"}");
        Activity page = AppRun.follow(AppRun.launch(), 3000);
        assertEquals(PreLandingActivity.class, page.getClass());
        assertFalse(AppRun.visibleTexts(page).contains("Skip"));

        AppRun.tap(page, "Register");
        Intent register = next();
        assertEquals(HtmlKtActivity.class.getName(), register.getComponent().getClassName());
        assertTrue(register.getStringExtra("urlLink").endsWith("/pages/register"));
        // The page stays open behind the web registration.
        assertFalse(page.isFinishing());
    }
}

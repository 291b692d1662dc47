/*
 * Tests the merchant profile in the preview build, which is set up once before the class and put
 * back after it, with the merchant reset after each test. Log-in, staff search and dialog helpers
 * come from PreviewLoginTest, and AppRun.follow gives the screen a step leads to. The tests cover
 * the app info shown, preview opening the shop, the next start reopening the profile, and both
 * log-out paths.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.kotlin.ui.clientprofile.activity.ClientProfileActivityKt;
import com.qualaro.robin.kotlin.ui.preview.activity.PreviewActivityKt;
import com.qualaro.robin.kotlin.ui.preview.activity.PreviewSearchListActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import app.core.model.AppConfig;

/**
 * The merchant's profile of the app logged in to: its info, "preview app" opening that app's
 * shop, and log-out back to the preview log-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClientProfileTest {

    @BeforeClass
    public static void previewBuild() throws Exception {
        PreviewLoginTest.previewBuild();
    }

    @AfterClass
    public static void shopBuild() {
        PreviewLoginTest.shopBuild();
    }

    @After
    public void reset() {
        PreviewLoginTest.resetMerchant();
    }

    static boolean showsApp(Activity profile, String name) {
        // Returns false if the app name TextView does not read the given name within 3 s, so
        // callers wrap it in assertTrue.
        return AppRun.waitFor(() -> ((TextView) profile.findViewById(R.id.txtClientProfileAppName)).getText().toString().equals(name), 3000);
    }

    @Test
    public void profileShowsTheAppAndPreviewOpensItsShop() {
        Activity profile = PreviewLoginTest.logIn("40712", "1357");

        assertTrue(showsApp(profile, "Kestrel Outdoor Goods"));
        assertTrue(AppRun.visibleTexts(profile).containsAll(Arrays.asList("Tents, packs and trail gear", "Kestrel Outdoor LLC",
                "owner@kestrel.example.com", "https://kestrel.example.com")));

        profile.findViewById(R.id.txtClientProfilePreviewApp).performClick();
        Activity shop = AppRun.follow(profile, 4000);
        assertEquals(HomeActivity.class, shop.getClass());
        // Opening the preview switches the global app id to the app logged in to.
        assertEquals("40712", AppConfig.APP_ID);
    }

    @Test
    public void theNextStartReopensTheAppLoggedIn() {
        PreviewLoginTest.logIn("robin-demo", "2468");

        // A fresh launch lands on the profile again, so the log-in outlives the session it was
        // made in.
        Activity again = AppRun.follow(AppRun.launch(), 4000);
        assertEquals(ClientProfileActivityKt.class, again.getClass());
        assertTrue(showsApp(again, "Robin Demo Store"));
    }

    @Test
    public void logOutReturnsToThePreviewLogInAndForgetsTheApp() {
        Activity profile = PreviewLoginTest.logIn("robin-demo", "2468");

        profile.findViewById(R.id.imgClientProfileLogout).performClick();
        // Log-out asks first; only the positive button goes on to the preview log-in.
        PreviewLoginTest.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PreviewActivityKt.class, AppRun.follow(profile, 1500).getClass());
        assertTrue(profile.isFinishing());

        // A fresh launch now goes to the preview log-in, showing the app was forgotten.
        assertEquals(PreviewActivityKt.class, AppRun.follow(AppRun.launch(), 4000).getClass());
    }

    @Test
    public void developerModeLogOutReturnsToTheStaffListOfAppsOpened() {
        // The staff path is used: search by the app id in field 1, then open the first result.
        Activity search = PreviewLoginTest.staffSearch();
        PreviewLoginTest.searchBy(search, 1, "40712");
        PreviewLoginTest.listed(search, 1);
        Activity profile = PreviewLoginTest.openFirst(search);

        // This log-out presses no confirm button, unlike the ordinary one, and leads back to the
        // staff list.
        profile.findViewById(R.id.imgClientProfileLogout).performClick();
        Activity staffList = AppRun.follow(profile, 2000);
        assertEquals(PreviewSearchListActivity.class, staffList.getClass());
        // The staff list holds just the app that was opened.
        assertEquals(Collections.singletonList("Kestrel Outdoor Goods"), PreviewLoginTest.listed(staffList, 1));
    }
}

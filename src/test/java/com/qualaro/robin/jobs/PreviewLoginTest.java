/*
 * Tests the preview build's log-in screen under Robolectric. The class turns preview mode on
 * before any test and off after all of them. After each test, resetMerchant clears the stored app
 * id, developer mode and credentials, the current app, the saved id and code, and the client
 * history table, so each test starts at the preview screen. There are two ways to log in:
 * typeLogIn fills the five app-id boxes and four code boxes of a sheet, and scan feeds a QR result
 * into the preview screen. Both end by following to the next activity. staffSearch, searchBy,
 * listed and openFirst chain together into the developer-mode app search.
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
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.clienthistory.AppInfo;
import com.qualaro.robin.kotlin.data.database.RobinDatabase;
import com.qualaro.robin.kotlin.ui.clientprofile.activity.ClientProfileActivityKt;
import com.qualaro.robin.kotlin.ui.clientprofile.fragment.ClientProfileFragmentKt;
import com.qualaro.robin.kotlin.ui.preview.activity.PreviewActivityKt;
import com.qualaro.robin.kotlin.ui.preview.activity.PreviewSearchListActivity;
import com.qualaro.robin.kotlin.ui.preview.fragment.PreviewFragment;
import com.qualaro.robin.storage.Prefs;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.model.AppConfig;

/**
 * The merchant's preview build: from the start, the preview log-in takes an app id and pass-code
 * (typed or scanned as appid%code) and opens that app's profile; developer mode's staff search finds apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PreviewLoginTest {

    /**
     * Keeps the build's own app id, because a log-in changes AppConfig.APP_ID and resetMerchant
     * puts it back.
     */
    static final String APP_ID = AppConfig.APP_ID;

    /** Preview mode is a build setting: on before the application starts, as in the preview build. */
    @BeforeClass
    public static void previewBuild() throws Exception {
        AppRun.startBackends();
        // Set after the backends start and before any test launches the app.
        AppConfig.HAS_PREVIEW_MODE_ENABLED = true;
    }

    @AfterClass
    public static void shopBuild() {
        // Turned off after the class, so later test classes run as the shop build.
        AppConfig.HAS_PREVIEW_MODE_ENABLED = false;
    }

    @After
    public void reset() {
        resetMerchant();
    }

    static void resetMerchant() {
        // Removes the stored app id, the developer-mode setting, the language and the saved
        // customer credentials.
        for (String key : new String[]{"APP_ID", "developer_mode_enabled", "selected_language", "CustomerEmailPrefs", "CustomerPassword"}) {
            Prefs.remove(key);
        }
        AppConfig.APP_ID = APP_ID;
        ClientProfileFragmentKt.Companion.setCurrentApp(null);
        PreviewFragment.Companion.setSavedAppId(null);
        PreviewFragment.Companion.setSavedCode(null);
        // Empties the client_history table with raw SQL, so history written in one test is gone in
        // the next.
        RobinDatabase.Companion.getInstance(RuntimeEnvironment.getApplication()).getOpenHelper().getWritableDatabase()
                .execSQL("DELETE FROM client_history");
    }

    /** The preview log-in screen the start leads to on a fresh install. */
    static Activity previewScreen() {
        Activity screen = AppRun.follow(AppRun.launch(), 4000);
        assertEquals(PreviewActivityKt.class, screen.getClass());
        return screen;
    }

    /** Hands the preview screen the text a QR scan read, as the scanner returns it. */
    static void scan(Activity preview, String text) {
        preview.findViewById(R.id.scanText).performClick();
        // Takes the scanner intent that the tap started for a result. It also reads off the
        // application's next started activity, so later next-started checks do not see the
        // scanner. It then answers with SCAN_RESULT holding the given text.
        Intent scanner = shadowOf(preview).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(preview).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    /** Logs in by QR from the start and returns the client profile it opens. */
    static Activity logIn(String appId, String code) {
        Activity preview = previewScreen();
        // The app id and code are joined with %, the same format the refusal test feeds with parts
        // missing.
        scan(preview, appId + "%" + code);
        Activity profile = AppRun.follow(preview, 3000);
        assertEquals(ClientProfileActivityKt.class, profile.getClass());
        return profile;
    }

    /**
     * Returns the most recent toast text, or null if no toast has shown since the last
     * ShadowToast.reset, as the wait in the scan test relies on.
     */
    static String toast() {
        return AppRun.latestToast();
    }

    static void press(int button) {
        // Presses the given button on the latest dialog, which must be an androidx AlertDialog,
        // then lets the click's work run.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(button).performClick();
        AppRun.settle();
    }

    private static void type(Dialog sheet, int field, String character) {
        ((TextView) sheet.findViewById(field)).setText(character);
    }

    private static Activity typeLogIn(String appId, String code) {
        Activity preview = previewScreen();
        preview.findViewById(R.id.passcodeText).performClick();
        AppRun.settle();
        // Tapping the pass-code text first shows a dialog, and its positive button opens the sheet
        // of single-character boxes.
        press(DialogInterface.BUTTON_POSITIVE);
        Dialog sheet = ShadowDialog.getLatestDialog();
        int[] idFields = {R.id.appidTextView1, R.id.appidTextView2, R.id.appidTextView3, R.id.appidTextView4, R.id.appidTextView5};
        int[] codeFields = {R.id.apppasswordTextView1, R.id.apppasswordTextView2, R.id.apppasswordTextView3, R.id.apppasswordTextView4};
        // Puts one character in each box, so the app id needs at least five characters and the
        // code at least four, or substring throws. Any extra characters are ignored. For example,
        // 40712 and 1357 fill the boxes exactly.
        for (int i = 0; i < idFields.length; i++) type(sheet, idFields[i], appId.substring(i, i + 1));
        for (int i = 0; i < codeFields.length; i++) type(sheet, codeFields[i], code.substring(i, i + 1));
        sheet.findViewById(R.id.submitPasscodeText).performClick();
        // Returns whatever activity follows: the profile on success, or the preview screen itself
        // when the code is refused.
        return AppRun.follow(preview, 3000);
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        // Casts the found view to TextView, so a missing id or a non-text view fails with an
        // exception.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void appIdAndPassCodeOpenTheAppsProfile() {
        Activity profile = typeLogIn("40712", "1357");

        assertEquals(ClientProfileActivityKt.class, profile.getClass());
        // Waits because the app name fills in after the profile loads.
        assertTrue(AppRun.waitFor(() -> text(profile, R.id.txtClientProfileAppName).equals("Kestrel Outdoor Goods"), 3000));
        // A successful log-in switches the global app id to the one that was typed.
        assertEquals("40712", AppConfig.APP_ID);
    }

    @Test
    public void aWrongPassCodeIsRefused() {
        // 1358 differs by one digit from 1357, the code that works in the test above.
        Activity screen = typeLogIn("40712", "1358");

        assertEquals(PreviewActivityKt.class, screen.getClass());
        assertEquals(screen.getString(R.string.invalid_credentials_message), toast());
        // A refused code leaves no current app set.
        assertNull(ClientProfileFragmentKt.Companion.getCurrentApp());
    }

    @Test
    public void aScannedAppIdAndCodeLogIn() {
        // The scanned app id is not five digits, which the QR path accepts because it does not use
        // the boxes.
        Activity profile = logIn("robin-demo", "2468");

        AppInfo app = ClientProfileFragmentKt.Companion.getCurrentApp();
        assertEquals("robin-demo", app.getAppid());
        assertTrue(AppRun.waitFor(() -> text(profile, R.id.txtClientProfileAppName).equals("Robin Demo Store"), 3000));
    }

    @Test
    public void aScanOfAnUnknownAppOrAWrongOrMissingCodeIsRefused() {
        Activity preview = previewScreen();
        String invalid = preview.getString(R.string.str_invalid_qr);

        // Four refused scans: a wrong code, an unknown app id, an empty code after %, and no % at
        // all. Each must give the same invalid-QR toast.
        for (String text : new String[]{"robin-demo%2469", "99999%2468", "robin-demo%", "robin-demo2468"}) {
            // Clears earlier toasts, so the wait below only sees this scan's toast.
            ShadowToast.reset();
            scan(preview, text);
            AppRun.waitFor(() -> toast() != null, 3000);
            // The scanned text is the assertion message, which names the failing case.
            assertEquals(text, invalid, toast());
            assertEquals(text, View.VISIBLE, preview.findViewById(R.id.scanText).getVisibility());
            // follow still yields the preview screen, so no log-in took place.
            assertEquals(PreviewActivityKt.class, AppRun.follow(preview, 1000).getClass());
        }
    }

    /** Turns developer mode on (five taps on its icon) and opens the staff search from the preview screen. */
    static Activity staffSearch() {
        Activity preview = previewScreen();
        // Taps the icon exactly five times. The toast and the search card are checked right after.
        for (int i = 0; i < 5; i++) preview.findViewById(R.id.developerModeIcon).performClick();
        assertEquals(preview.getString(R.string.toast_developer_mode_enabled), toast());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.searchCard).getVisibility());

        preview.findViewById(R.id.searchCard).performClick();
        Activity search = AppRun.follow(preview, 1500);
        assertEquals(PreviewSearchListActivity.class, search.getClass());
        return search;
    }

    /** The app names the staff list shows, once it shows exactly these many. */
    static List<String> listed(Activity search, int count) {
        RecyclerView list = search.findViewById(R.id.rvClientList);
        // Waits until the list is shown and its adapter holds exactly count items, so rows left
        // over from an earlier search do not pass.
        assertTrue(AppRun.waitFor(() -> list.isShown() && list.getAdapter().getItemCount() == count, 3000));
        List<String> names = new ArrayList<>();
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so all
        // count rows must fit on screen.
        for (int i = 0; i < count; i++) names.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.item_title));
        return names;
    }

    /** Searches by store name (0) or app id (1), as chosen in the search option dialog. */
    static void searchBy(Activity search, int option, String text) {
        TextView field = search.findViewById(R.id.etSearch);
        // Empties the field and settles before choosing the option, so the previous search text
        // does not carry over into the new mode.
        field.setText("");
        AppRun.settle();
        search.findViewById(R.id.ivSearchOption).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        field.setText(text);
    }

    /** Opens the app found first in the staff list; returns its profile. */
    static Activity openFirst(Activity search) {
        ((RecyclerView) search.findViewById(R.id.rvClientList)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Opening an app from the list leads to the same profile screen that a log-in opens.
        Activity profile = AppRun.follow(search, 3000);
        assertEquals(ClientProfileActivityKt.class, profile.getClass());
        return profile;
    }

    @Test
    public void developerModeSearchFindsAppsByStoreNameAndById() {
        Activity search = staffSearch();

        searchBy(search, 0, "robin");
        // Searching store names for robin finds one app, and searching ids for 40712 finds a
        // different one.
        assertEquals(Collections.singletonList("Robin Demo Store"), listed(search, 1));
        searchBy(search, 1, "40712");
        assertEquals(Collections.singletonList("Kestrel Outdoor Goods"), listed(search, 1));

        Activity profile = openFirst(search);
        assertTrue(ClientProfileTest.showsApp(profile, "Kestrel Outdoor Goods"));
        // Opening an app from the search also switches AppConfig.APP_ID, as a log-in does.
        assertEquals("40712", AppConfig.APP_ID);
    }
}

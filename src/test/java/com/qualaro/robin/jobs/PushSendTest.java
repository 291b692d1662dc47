/*
 * Tests the merchant's push form: after a login in the preview build, the profile opens the push
 * screen, fill() types a title, message and link and presses send, and the test reads back what
 * the backend recorded through its REST API. The build switch, the login and the merchant reset
 * come from PreviewLoginTest, with previewBuild before the class, shopBuild after it and
 * resetMerchant after each test. A send that gets through shows a dialog; a blocked one sets an
 * error on the empty field and records nothing.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.ui.clientprofile.activity.PushNotificationActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;

import app.core.model.AppConfig;

/**
 * The merchant sends a push notification from the app's profile: the stand-in records it;
 * a missing title or message stops the send.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushSendTest {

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
        // Resets the merchant after each test, so one test's login does not carry into the next.
        PreviewLoginTest.resetMerchant();
    }

    /** The maker's REST answer at this path, from the stand-in. */
    static JsonObject rest(String path) throws Exception {
        // Joins the path to the app's REST base URL and parses the whole body as one JSON object;
        // a body that is not an object makes getAsJsonObject throw.
        try (InputStreamReader in = new InputStreamReader(new URL(AppConfig.RETROFIT_BASE_API_URL + path).openStream())) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** The notifications the app's shoppers get, newest first. */
    private static JsonArray sent() throws Exception {
        // The list of notifications sits under the answer's "data" key.
        return rest("api/getNotifications?appid=40712").getAsJsonArray("data");
    }

    private static Activity pushScreen() {
        // Logs in with the same app id that sent() queries, so the notifications read back are
        // this app's.
        Activity profile = PreviewLoginTest.logIn("40712", "1357");
        profile.findViewById(R.id.txtClientProfilePushNotification).performClick();
        Activity push = AppRun.follow(profile, 1500);
        assertEquals(PushNotificationActivity.class, push.getClass());
        return push;
    }

    private static void fill(Activity push, String title, String message, String link) {
        ((TextView) push.findViewById(R.id.titleInput)).setText(title);
        ((TextView) push.findViewById(R.id.messageInput)).setText(message);
        ((TextView) push.findViewById(R.id.extraInput)).setText(link);
        // Every fill presses send, so each call is one send attempt.
        push.findViewById(R.id.sendButton).performClick();
    }

    @Test
    public void aNotificationIsSentToTheStandIn() throws Exception {
        Activity push = pushScreen();

        fill(push, "Weekend sale", "Everything 15% off until Sunday.", "https://kestrel.example.com/sale");
        // A shown dialog is the sign the send went through, so the recorded list is read only
        // after it appears.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000));

        // The first entry is the newest, the one just sent.
        JsonObject sent = sent().get(0).getAsJsonObject();
        assertEquals("Weekend sale", sent.get("title").getAsString());
        assertEquals("Everything 15% off until Sunday.", sent.get("message").getAsString());
        // A link in the extra field is recorded with type "url" and the link itself as the value.
        assertEquals("url", sent.get("type").getAsString());
        assertEquals("https://kestrel.example.com/sale", sent.get("value").getAsString());

        // Confirming the dialog with its positive button finishes the push screen.
        PreviewLoginTest.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(push.isFinishing());
    }

    @Test
    public void aMissingTitleOrMessageStopsTheSend() throws Exception {
        Activity push = pushScreen();
        JsonArray before = sent();

        // An empty title beside a filled message sets an error on the title alone.
        fill(push, "", "No title here", "");
        AppRun.settle();
        assertNotNull(((TextView) push.findViewById(R.id.titleInput)).getError());
        assertNull(((TextView) push.findViewById(R.id.messageInput)).getError());

        // A message of one space counts as missing, so whitespace alone does not pass.
        fill(push, "No message here", " ", "");
        AppRun.settle();
        assertNull(((TextView) push.findViewById(R.id.titleInput)).getError());
        assertNotNull(((TextView) push.findViewById(R.id.messageInput)).getError());

        // Neither attempt reached the loading layout or the result dialog, and Gson's JsonArray
        // equality compares contents, so an unchanged list proves nothing was recorded.
        assertEquals(View.GONE, push.findViewById(R.id.loadingLayout).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
        assertEquals(before, sent());
    }

    @Test
    public void developerModeDoesNotOpenThePushScreen() {
        Activity search = PreviewLoginTest.staffSearch();
        PreviewLoginTest.searchBy(search, 0, "robin");
        PreviewLoginTest.listed(search, 1);
        Activity profile = PreviewLoginTest.openFirst(search);

        // In developer mode the push entry only shows a toast.
        profile.findViewById(R.id.txtClientProfilePushNotification).performClick();
        assertEquals(profile.getString(R.string.str_push_notification_disabled), ShadowToast.getTextOfLatestToast());
        // follow handing back the profile itself shows that no other activity was started within
        // 1000 ms.
        assertEquals(profile, AppRun.follow(profile, 1000));
    }
}

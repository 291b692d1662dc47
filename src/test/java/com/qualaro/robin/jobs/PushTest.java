/*
 * Turns pushed messages into screens: receive() hands a Firebase data message straight to the
 * app's messaging service, tapNotification() fires the posted notification's content intent, and
 * that intent starts the splash, which loads the store before starting the target screen. Tests
 * either start the splash and follow it to the screen, or use target() to read the intent the
 * splash starts without running it. The OneSignal test calls the handler the app registered with
 * the SDK, with a payload built by hand, and expects the same splash-then-target path.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;
import com.qualaro.robin.AppRun;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.NotificationActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.robin.kotlin.integration.fcm.MyFirebaseMessagingService;
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * A push notification opens the app at what it points to: a Firebase data message becomes a notification whose
 * tap goes through the splash (which loads the store) to the target; an opened OneSignal notification does the same.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushTest {

    @BeforeClass
    public static void backends() throws Exception {
        // Backends start once for the class, before any message is received.
        AppRun.startBackends();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A data message as Firebase hands it to the app's messaging service. */
    static void receive(String... pairs) {
        // The device is set online before the message is delivered.
        AppRun.online(true);
        RemoteMessage.Builder message = new RemoteMessage.Builder("robin-demo");
        // Each key is followed by its value; an odd number of arguments makes pairs[i + 1] throw.
        for (int i = 0; i < pairs.length; i += 2) message.addData(pairs[i], pairs[i + 1]);
        // Robolectric creates the service and the message is delivered by calling
        // onMessageReceived directly, with no Firebase connection.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
    }

    /** Taps the notification shown: the splash its pending intent starts. */
    static Intent tapNotification() throws Exception {
        // Reads the notification posted with id 0; no other notification is looked at.
        Notification shown = shadowOf(notifications()).getNotification(0);
        // Sending the content PendingIntent queues its activity with Robolectric instead of
        // running it, so it is read back on the next line.
        shown.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivityKt.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    /** The screen the splash opens once the store is loaded (not started). */
    static Intent target(Intent splash) {
        AppRun.start(splash);
        // peekNextStartedActivity leaves the intent in the queue, so the read below returns it
        // without starting that screen.
        assertTrue(AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aPushedProductOpensItsPage() throws Exception {
        // "name" is the field a shown notification needs; aMessageWithoutATargetShowsNothing sends
        // "title" instead and gets none.
        receive("name", "Back in stock", "type", "product", "value", "1009");
        Activity screen = AppRun.follow(AppRun.start(tapNotification()), 4000);
        assertEquals(ProductDetailsActivity.class, screen.getClass());
        // The product page receives the id in the "productID" extra.
        assertEquals("1009", screen.getIntent().getStringExtra("productID"));
        assertTrue(AppRun.visibleTexts(screen).contains("Wool Beanie"));
    }

    @Test
    public void aPushedSearchKeepsItsSortOrder() throws Exception {
        receive("name", "Hoodies", "type", "search", "value", "hoodie", "sortParam", "pricea");
        Intent search = target(tapNotification());
        assertEquals(SearchResultsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("hoodie", search.getStringExtra("keyword"));
        // The sort parameter of the message goes through the splash unchanged to the search
        // results.
        assertEquals("pricea", search.getStringExtra("sortParam"));
    }

    @Test
    public void aMessageWithoutATargetShowsNothing() {
        receive("title", "Hello", "type", "product", "value", "1009");
        // With "title" in place of "name", no notification is posted at all.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void theInboxOpenedByAPushGoesBackToTheHomePage() throws Exception {
        receive("name", "Your inbox", "type", "page", "value", "notifications");
        Activity inbox = AppRun.follow(AppRun.start(tapNotification()), 4000);
        assertEquals(NotificationActivity.class, inbox.getClass());
        // The inbox opened from a push has the home page started by back, and it finishes itself
        // as well.
        inbox.onBackPressed();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(inbox.isFinishing());
    }

    @Test
    public void anOpenedOneSignalNotificationOpensItsTarget() throws Exception {
        // Launches the app and lets it reach a screen before the handler is called.
        AppRun.follow(AppRun.launch(), 4000);
        // The payload has an "alert" body and a "custom" JSON string whose "a" object carries the
        // name, type and value the app reads.
        JSONObject payload = new JSONObject()
                .put("alert", "New hoodies are in")
                .put("custom", new JSONObject().put("i", "b1a7c1f0-0000-4000-8000-000000000001")
                        .put("a", new JSONObject().put("name", "Hoodies").put("type", "url").put("value", "/collections/hoodies")).toString());
        // OSNotification's JSON constructor is not public, so reflection opens it to build a
        // notification from the payload.
        Constructor<OSNotification> notification = OSNotification.class.getDeclaredConstructor(JSONObject.class);
        notification.setAccessible(true);
        OSNotificationOpenedResult opened = new OSNotificationOpenedResult(notification.newInstance(payload),
                new OSNotificationAction(OSNotificationAction.ActionType.Opened, null));
        // The handler the app registered is read from OneSignal's static field and called as if
        // the user had opened the notification.
        Field handler = OneSignal.class.getDeclaredField("notificationOpenedHandler");
        handler.setAccessible(true);
        ((OneSignal.OSNotificationOpenedHandler) handler.get(null)).notificationOpened(opened);

        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivityKt.class.getName(), splash.getComponent().getClassName());
        // The "type" from the additional data is carried over to the splash intent.
        assertEquals("url", splash.getStringExtra("type"));
        Intent collection = target(splash);
        assertEquals(SearchResultsActivity.class.getName(), collection.getComponent().getClassName());
        // The last segment of the collection path becomes the "handle" extra of the search results
        // screen.
        assertEquals("hoodies", collection.getStringExtra("handle"));
    }
}

/*
 * Checks the Contact us and About us screens reached from the home drawer, against backends
 * started once for the class. Each contact entry is tapped and the intent it starts is read with
 * nextStarted(), which removes it from Robolectric's queue, so intents are checked in the order
 * they were started.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.kotlin.ui.about.activity.AboutActivityKt;
import com.qualaro.robin.kotlin.ui.contactus.activity.ContactActivityKt;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import app.core.model.AppConfig;

/** Contact us lists the store's ways to reach it and each one acts; About shows the store's about page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactAboutTest {

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    /**
     * Launches the app, follows to home, taps the drawer link and returns the screen it opens,
     * allowing 4 s and then 2 s.
     */
    static Activity open(String drawerLink) {
        Activity home = AppRun.follow(AppRun.launch(), 4000);
        assertTrue(AppRun.tapInMenu(home, drawerLink));
        return AppRun.follow(home, 2000);
    }

    static Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns and gives null when none is left,
        // so each call reads one new start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void contactUsListsTheWaysToReachTheStoreAndEachActs() {
        Activity contact = open("Contact us");
        assertEquals(ContactActivityKt.class, contact.getClass());
        List<String> texts = AppRun.visibleTexts(contact);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Contact us", "Robin Store", "support@example.com",
                "+15550100100", "12 Market Street, San Francisco", "Chat on WhatsApp", "Email us", "Call us", "Instagram")));

        assertTrue(AppRun.tap(contact, "support@example.com"));
        Intent chooser = nextStarted();
        // The mail intent is wrapped in a chooser, so the SEND intent is read from its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Question about my order", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(AppRun.tap(contact, "+15550100100"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+15550100100", dial.getDataString());

        assertTrue(AppRun.tap(contact, "Chat on WhatsApp"));
        Intent chat = nextStarted();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The chat link uses the store number with its leading plus dropped: +15550100100 becomes
        // 15550100100.
        assertEquals("https://wa.me/15550100100", chat.getDataString());
    }

    @Test
    public void aListedMailOrCallWithoutItsOwnValueUsesThePagesAddressAndNumber() {
        Activity contact = open("Contact us");
        assertTrue(AppRun.tap(contact, "Email us"));
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(AppRun.tap(contact, "Call us"));
        assertEquals("tel:+15550100100", nextStarted().getDataString());
        // Null here shows the two taps started exactly two activities.
        assertNull(nextStarted());
    }

    @Test
    public void aboutShowsTheStoresAboutPage() {
        Activity about = open("About us");
        assertEquals(AboutActivityKt.class, about.getClass());
        List<String> texts = AppRun.visibleTexts(about);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("About us", "Robin Store", "Our story",
                "Simple clothes, made to last, since 2015.", "Shipping")));

        assertTrue(AppRun.tap(about, "Shipping"));
        Intent page = nextStarted();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        // The Shipping entry opens the store's shipping page in the in-app browser.
        assertEquals(AppConfig.STORE_URL + "/pages/shipping", page.getStringExtra("url"));
    }
}

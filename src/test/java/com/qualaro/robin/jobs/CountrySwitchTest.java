/*
 * Tests the drawer's country, language and currency choices against backends started once for the
 * class. Each choice is checked where it is stored (Prefs, PrefsStore, FeatureFlags or
 * StringUtils) and where it is shown, as prices, labels or a restarted home screen. These stores
 * are static, so reset() clears each of them after every test.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.NotificationActivity;
import com.qualaro.robin.kotlin.data.prefs.PrefsStore;
import com.qualaro.robin.kotlin.ui.countrylistpage.activity.CountryListActivity;
import com.qualaro.robin.storage.Prefs;
import com.qualaro.utils.StringUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.core.model.FeatureFlags;

/** From the drawer the customer switches country, language or currency; the choice is kept and the screens show it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CountrySwitchTest {

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    /** Prefs keeps one store for the whole run: the choices made here are forgotten after each test. */
    @After
    public void reset() {
        Prefs.remove("selected_language");
        Prefs.remove("selected_currency_format");
        Prefs.remove("selected_currency_code");
        PrefsStore.INSTANCE.put("ONBOARDING_PAGE_SELECTED_COUNTRY_CODE", null);
        // Reloading the language and clearing the cached strings stops French texts from one test
        // showing up in the next.
        StringUtils.loadLanguage();
        StringUtils.clearCache();
        FeatureFlags.isoCurrencyCode = "";
    }

    static Activity home() {
        return AppRun.follow(AppRun.launch(), 4000);
    }

    static void pick(ListView items, int position) {
        // The row view comes from the adapter, since the dialog's list may not be laid out; the
        // position also serves as the item id.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        AppRun.settle();
    }

    @Test
    public void aCountryChosenSetsItsCurrencyAndTheStoreReopensInIt() {
        Activity home = home();
        // Before any choice, the price shows as 19.00 with no currency sign.
        assertTrue(AppRun.visibleTexts(home).contains("19.00"));
        assertTrue(AppRun.tapInMenu(home, "Switch country"));
        Activity countries = AppRun.follow(home, 2000);
        assertEquals(CountryListActivity.class, countries.getClass());
        assertTrue(AppRun.visibleTexts(countries).containsAll(Arrays.asList("United States", "United Kingdom", "India")));

        assertTrue(AppRun.tap(countries, "United Kingdom"));
        // Picking a country restarts the store on the home screen and finishes the country list.
        Activity reopened = AppRun.follow(countries, 4000);
        assertEquals(HomeActivity.class, reopened.getClass());
        assertTrue(countries.isFinishing());
        assertEquals("GB", PrefsStore.INSTANCE.get("ONBOARDING_PAGE_SELECTED_COUNTRY_CODE", ""));
        assertEquals("GBP", Prefs.getString("selected_currency_code"));
        assertEquals("GBP", FeatureFlags.isoCurrencyCode);
        // The same 19.00 is now shown with the pound sign.
        assertTrue(AppRun.visibleTexts(reopened).toString(), AppRun.visibleTexts(reopened).contains("\u00a319.00"));
    }

    @Test
    public void offlineNoCountryIsChosen() {
        Activity home = home();
        assertTrue(AppRun.tapInMenu(home, "Switch country"));
        Activity countries = AppRun.follow(home, 2000);
        // Going offline only after the list is shown leaves the tap with the countries still on
        // screen.
        AppRun.online(false);

        assertTrue(AppRun.tap(countries, "India"));
        // Nothing is started, the list stays open and nothing is stored.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(countries.isFinishing());
        assertEquals("", PrefsStore.INSTANCE.get("ONBOARDING_PAGE_SELECTED_COUNTRY_CODE", ""));
        assertEquals("", Prefs.getString("selected_currency_format"));
    }

    @Test
    public void anotherLanguageRestartsTheAppWithTheStoresTextsInIt() {
        Activity home = home();
        assertTrue(AppRun.tapInMenu(home, "Language"));
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        pick(languages.getListView(), 1);
        // Row 1 of the language dialog is French.
        assertEquals("fr", StringUtils.getLanguageCode());

        Activity restarted = AppRun.follow(home, 4000);
        assertEquals(HomeActivity.class, restarted.getClass());
        assertTrue(AppRun.tapInMenu(restarted, "Notifications"));
        Activity inbox = AppRun.follow(restarted, 2000);
        assertEquals(NotificationActivity.class, inbox.getClass());
        assertTrue(AppRun.visibleTexts(inbox).contains("Mes notifications"));

        // The drawer labels are now the store's French texts.
        assertTrue(AppRun.tapInMenu(restarted, "Changer de pays"));
        Activity countries = AppRun.follow(restarted, 2000);
        assertTrue(AppRun.visibleTexts(countries).containsAll(Arrays.asList("Choisir le pays", "France", "Canada")));
    }

    @Test
    public void aCurrencyChosenShowsThePricesInIt() {
        Activity home = home();
        assertTrue(AppRun.tapInMenu(home, "Currency"));
        // The currency picker is a framework AlertDialog, while the language picker is an
        // appcompat one.
        android.app.AlertDialog currencies = ShadowAlertDialog.getLatestAlertDialog();
        pick(currencies.getListView(), 1);
        assertEquals("EUR", Prefs.getString("selected_currency_code"));
        // A new home screen is started by hand so it reads the chosen currency when drawing
        // prices.
        Activity shown = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // 19.00 now shows with the euro sign.
        assertTrue(AppRun.visibleTexts(shown).toString(), AppRun.visibleTexts(shown).contains("\u20ac19.00"));
    }
}

/*
 * Walks through first-start onboarding under Robolectric. Store flags turn onboarding on and
 * supply the languages and their countries as JSON. The launch leads to the language page, a
 * language tap leads to the country list, and a country pick leads to the shop. The chosen
 * language, country and currency are kept in preferences, and the test reads them back. The @After
 * step removes them, empties the static currency code and reloads the language strings, because
 * that state would otherwise carry into the next test.
 */
package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.kotlin.data.prefs.PrefsStore;
import com.qualaro.robin.kotlin.ui.countrylistpage.activity.CountryListActivity;
import com.qualaro.robin.kotlin.ui.onboardingpage.activity.OnBoardingActivity;
import com.qualaro.robin.storage.Prefs;
import com.qualaro.utils.StringUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Onboarding at the first start: the visitor picks a language, then a country of it; both
 * are kept, and the shop opens in that language (and does not ask again).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnBoardingTest {

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    @After
    public void reset() {
        StoreSettings.restore();
        Prefs.remove("selected_language");
        Prefs.remove("selected_currency_format");
        Prefs.remove("selected_currency_code");
        // The country pick sets this static ISO currency code. Emptying it stops the next test
        // from starting with a currency already chosen.
        app.core.model.FeatureFlags.isoCurrencyCode = "";
        // Reloads the language after its preference is gone, then clears the cached strings, so
        // French texts loaded here are not reused.
        StringUtils.loadLanguage();
        StringUtils.clearCache();
    }

    @Test
    public void theChosenLanguageAndCountryAreKeptAndTheShopOpensInIt() {
        StoreSettings.flag("onboardingPreferencesEnabled", "true");
        // Defines two languages: English with one country, and French with two. Each country
        // carries a currency code and format, which are stored once that country is picked.
        StoreSettings.flag("onboardingPageModel", "{\"onboardingConfig\": {\"supportedLanguages\": ["
                + "{\"languageCode\": \"en\", \"languageName\": \"English\", \"countryList\": [{\"name\": \"United States\", \"code\": \"US\", \"countryCode\": \"US\", \"currency_code\": \"USD\", \"currency_format\": \"${{amount}}\"}]},"
                + "{\"languageCode\": \"fr\", \"languageName\": \"Fran\u00e7ais\", \"countryList\": [{\"name\": \"France\", \"code\": \"FR\", \"countryCode\": \"FR\", \"currency_code\": \"EUR\", \"currency_format\": \"{{amount}} \u20ac\"},"
                + " {\"name\": \"Belgique\", \"code\": \"BE\", \"countryCode\": \"BE\", \"currency_code\": \"EUR\", \"currency_format\": \"{{amount}} \u20ac\"}]}]}}");
        Activity languages = AppRun.follow(AppRun.launch(), 3000);
        assertEquals(OnBoardingActivity.class, languages.getClass());
        assertTrue(AppRun.visibleTexts(languages).containsAll(List.of("English", "Fran\u00e7ais")));

        assertTrue(AppRun.tap(languages, "Fran\u00e7ais"));
        // The language is stored at the tap itself, before any country is chosen.
        assertEquals("fr", Prefs.getString("selected_language"));
        Activity countries = AppRun.follow(languages, 2000);
        assertEquals(CountryListActivity.class, countries.getClass());
        List<String> texts = AppRun.visibleTexts(countries);
        // The US entry belongs only to English, so its absence shows that the list is filtered by
        // the chosen language.
        assertTrue(texts.toString(), texts.containsAll(List.of("France", "Belgique")) && !texts.contains("United States"));

        // without a connection the pick is refused and nothing is kept
        AppRun.online(false);
        assertTrue(AppRun.tap(countries, "France"));
        // The refusal shows as a dialog. The test dismisses it and restores the connection before
        // making the real pick.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", PrefsStore.INSTANCE.get("ONBOARDING_PAGE_SELECTED_COUNTRY_CODE", ""));
        // getNextStartedActivity returns null when nothing has been started since the last read,
        // so this shows no screen opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();
        AppRun.online(true);

        assertTrue(AppRun.tap(countries, "France"));
        Activity home = AppRun.follow(countries, 3000);
        assertEquals(HomeActivity.class, home.getClass());
        // The country is read from a different preference store than the language and the
        // currency, so each value is checked where it is kept.
        assertEquals("FR", PrefsStore.INSTANCE.get("ONBOARDING_PAGE_SELECTED_COUNTRY_CODE", ""));
        assertEquals("EUR", Prefs.getString("selected_currency_code"));
        // The home screen's resources use the chosen language as their first locale.
        assertEquals("fr", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // the store's texts come in French (the drawer's "Contact us" link)
        View menu = home.findViewById(R.id.drawer_linearlayout);
        ((DrawerLayout) home.findViewById(R.id.drawer)).openDrawer(menu, false);
        // The drawer's texts are the failure message, so the actual texts print if the French link
        // does not appear within 3000 ms.
        assertTrue(AppRun.visibleTexts(menu).toString(), AppRun.waitFor(() -> AppRun.visibleTexts(menu).contains("Nous contacter"), 3000));

        // asked once: the next start goes to the shop, still in French
        home = AppRun.follow(AppRun.launch(), 3000);
        assertEquals(HomeActivity.class, home.getClass());
        // The language code is read back from StringUtils after the second launch, which is what
        // the shop uses.
        assertEquals("fr", StringUtils.getLanguageCode());
    }
}

/*
 * StringUtils looks labels up in the translations object of FeatureFlags.rootJson and caches what
 * it finds. Each test installs three translations, one of them empty. The cache is cleared before
 * and after each test, so no lookup is answered from another test's data.
 */
package com.qualaro.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.qualaro.robin.kotlin.labels.AlertKeys;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.model.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringUtilsTest {

    @Before
    public void storeWithTranslations() throws Exception {
        // Holds a translated label, an empty translation and a translated menu name.
        FeatureFlags.rootJson = new JSONObject().put("translations", new JSONObject()
                .put(AlertKeys.INSTANCE.inCartKey(), "Im Warenkorb")
                .put("empty_key", "")
                .put("menu_home", "Startseite"));
        StringUtils.clearCache();
    }

    @After
    public void forgetTheStore() {
        FeatureFlags.rootJson = null;
        StringUtils.clearCache();
    }

    @Test
    public void aTranslatedLabelReplacesTheBundledText() {
        assertEquals("Im Warenkorb", StringUtils.fetchTranslation(AlertKeys.INSTANCE.inCartKey(), "In cart"));
    }

    @Test
    public void aMissingOrEmptyTranslationGivesTheFallback() {
        // A key absent from translations gives the fallback, and so do an empty translation and a
        // null key.
        assertEquals("Add to cart", StringUtils.fetchTranslation(AlertKeys.INSTANCE.addToCartKey(), "Add to cart"));
        assertEquals("Fallback", StringUtils.fetchTranslation("empty_key", "Fallback"));
        assertEquals("Fallback", StringUtils.fetchTranslation(null, "Fallback"));
        // A null fallback, or none at all, gives an empty string.
        assertEquals("", StringUtils.fetchTranslation("unknown", null));
        assertEquals("", StringUtils.fetchTranslation("unknown"));
    }

    @Test
    public void newSettingsAreReadOnlyAfterTheCacheIsCleared() throws Exception {
        // The first lookup fills the cache, so the replaced rootJson is not seen until
        // clearCache() runs.
        assertEquals("Im Warenkorb", StringUtils.fetchTranslation(AlertKeys.INSTANCE.inCartKey(), "In cart"));
        FeatureFlags.rootJson = new JSONObject().put("translations", new JSONObject().put(AlertKeys.INSTANCE.inCartKey(), "Dans le panier"));
        assertEquals("Im Warenkorb", StringUtils.fetchTranslation(AlertKeys.INSTANCE.inCartKey(), "In cart"));
        StringUtils.clearCache();
        assertEquals("Dans le panier", StringUtils.fetchTranslation(AlertKeys.INSTANCE.inCartKey(), "In cart"));
    }

    @Test
    public void aSettingsItemIsNamedByItsTranslationElseItsName() throws Exception {
        // The translation under translate_key wins. Without one, the item's name is used, and
        // without a name, an empty string.
        assertEquals("Startseite", StringUtils.getLocalizedName(new JSONObject().put("name", "Home").put("translate_key", "menu_home")));
        assertEquals("Sale", StringUtils.getLocalizedName(new JSONObject().put("name", "Sale").put("translate_key", "menu_sale")));
        assertEquals("", StringUtils.getLocalizedName(new JSONObject()));
    }

    @Test
    public void htmlGetsTheTranslatedNamesOfItsItems() throws Exception {
        JSONArray data = new JSONArray()
                .put(new JSONObject().put("name", "Home").put("translate_key", "menu_home"))
                .put(new JSONObject().put("name", "Sale").put("translate_key", "menu_sale"));
        // Each item's name in the HTML is swapped for its translation; Sale has no translation and
        // stays as it is.
        assertEquals("<p>Startseite | Sale</p>", StringUtils.translateHtml("<p>Home | Sale</p>", data));
    }
}

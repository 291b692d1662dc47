package com.qualaro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.qualaro.robin.kotlin.data.remote.models.onboarding.SupportedLanguage;
import com.qualaro.robin.kotlin.session.Session;
import com.qualaro.robin.storage.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;

/**
 * The app's language and the store's translated texts.
 *
 * The store settings (/api/v2/storedata, fetched for the selected language) carry a
 * "translations" object of key to text. A label is looked up by its key; a key without a
 * non-empty translation gives the caller's fallback, usually the bundled string.
 */
public class StringUtils {

    /** Prefs key of the language the user picked; cleared on logout. */
    private static final String SELECTED_LANGUAGE = "selected_language";
    private static final String DEFAULT_LANGUAGE = "en";

    private static String languageCode;
    private static JSONObject translations;

    /**
     * The translation of key, or fallback when the store has none (or key is empty). A null
     * fallback gives "".
     */
    public static String fetchTranslation(String key, String fallback) {
        String text = key == null || key.isEmpty() ? "" : getTranslations().optString(key, "");
        if (!text.isEmpty()) return text;
        return fallback == null ? "" : fallback;
    }

    /** The translation of key, or "" when the store has none. */
    public static String fetchTranslation(String key) {
        return fetchTranslation(key, "");
    }

    /**
     * The display name of a settings item ({"name": ..., "translate_key": ...}): the translation of
     * its key, else its name, else "".
     */
    public static String getLocalizedName(JSONObject item) {
        if (item == null) return "";
        return fetchTranslation(item.optString("translate_key", ""), item.optString("name", ""));
    }

    /**
     * Replaces, in an HTML widget's content, the name of each data item that has a translation by
     * that translation.
     */
    public static String translateHtml(String html, JSONArray data) {
        if (html == null || data == null) return html;
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item == null) continue;
            String name = item.optString("name", "");
            String translated = fetchTranslation(item.optString("translate_key", ""));
            if (!name.isEmpty() && !translated.isEmpty()) {
                html = html.replace(name, translated);
            }
        }
        return html;
    }

    /** Drops the translations read so far, so the next lookup reads the settings loaded next. */
    public static void clearCache() {
        translations = null;
    }

    private static JSONObject getTranslations() {
        if (translations == null) {
            JSONObject root = FeatureFlags.rootJson;
            JSONObject fromSettings = root == null ? null : root.optJSONObject("translations");
            if (fromSettings == null) return new JSONObject();
            translations = fromSettings;
        }
        return translations;
    }

    /**
     * Reads the language to use: the one the user picked, else the store's default language, else
     * English.
     */
    public static void loadLanguage() {
        String saved = Prefs.getString(SELECTED_LANGUAGE);
        if (saved == null || saved.isEmpty()) saved = FeatureFlags.defaultLanguage;
        languageCode = saved == null || saved.isEmpty() ? DEFAULT_LANGUAGE : saved;
    }

    /** The code of the app's language, such as "en" or "ar". */
    public static String getLanguageCode() {
        if (languageCode == null) loadLanguage();
        return languageCode;
    }

    /** Makes the language the app's language and remembers it for the next starts. */
    private static void setLanguageCode(String code) {
        Prefs.putString(SELECTED_LANGUAGE, code);
        languageCode = code;
        clearCache();
    }

    private static boolean isRightToLeft() {
        return TextUtils.getLayoutDirectionFromLocale(new Locale(getLanguageCode())) == View.LAYOUT_DIRECTION_RTL;
    }

    /** Sets the app language's locale on the context's resources, so bundled strings follow it. */
    public static void applyLocale(Context context) {
        Locale locale = new Locale(getLanguageCode());
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** Lays the activity's window out right to left for a right-to-left language. */
    public static void applyLayoutDirection(Activity activity) {
        activity.getWindow().getDecorView().setLayoutDirection(
                isRightToLeft() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * Lists the store's languages (from the onboarding settings). Picking another one makes it the
     * app's language and starts the app again from its launcher screen, which loads the store's
     * settings and texts in that language. The fragment is the page it was opened from.
     */
    public static void showLanguageSelector(Context context, Activity activity, Fragment fragment) {
        List<String> codes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        FeatureFlags.OnboardingConfig config = FeatureFlags.onboardingPageModel.getOnboardingConfig();
        if (config != null) {
            for (SupportedLanguage language : config.getSupportedLanguages()) {
                String code = language.getLanguageCode();
                if (code.isEmpty() || codes.contains(code)) continue;
                codes.add(code);
                Locale locale = new Locale(code);
                names.add(language.getLanguageName().isEmpty() ? locale.getDisplayLanguage(locale) : language.getLanguageName());
            }
        }
        if (codes.isEmpty()) return;
        new AlertDialog.Builder(context)
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    String code = codes.get(which);
                    if (code.equals(getLanguageCode())) return;
                    setLanguageCode(code);
                    applyLocale(activity.getApplicationContext());
                    Intent restart = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                    if (restart == null) return;
                    restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(restart);
                })
                .show();
    }

    /** The store's web address of a product, the base for relative links in its description. */
    public static String getBaseUrl(String handle) {
        return AppConfig.STORE_URL + "/products/" + handle;
    }

    /**
     * HTML added to the store's description pages: the store's regular font for the page text,
     * when the store has one.
     */
    public static String getExtraHtml() {
        String font = Session.FontConfig.regularFontPath();
        if (font == null || font.isEmpty()) return "";
        return "<style>@font-face{font-family:'StoreFont';src:url('file:///android_asset/" + font + "');}"
                + "body{font-family:'StoreFont';}</style>";
    }

    /** The Android version the device runs, such as "14". */
    public static String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }
}

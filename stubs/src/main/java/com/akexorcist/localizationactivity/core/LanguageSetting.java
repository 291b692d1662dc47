// Stand-in for akexorcist Localization: keeps the chosen language and applies it to a context
package com.akexorcist.localizationactivity.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

public final class LanguageSetting {
    private static final String PREFERENCES = "localization_activity";
    private static final String KEY_LANGUAGE = "language";

    private LanguageSetting() {
    }

    /** The language chosen last, or null while none was chosen (the system's then applies). */
    public static Locale getLanguage(Context context) {
        String tag = preferences(context).getString(KEY_LANGUAGE, null);
        return tag == null ? null : Locale.forLanguageTag(tag);
    }

    public static void setLanguage(Context context, Locale locale) {
        preferences(context).edit().putString(KEY_LANGUAGE, locale.toLanguageTag()).apply();
        Locale.setDefault(locale);
    }

    /** "ar", "en-US" or "pt_BR" as a Locale; null for a blank code. */
    public static Locale toLocale(String language) {
        if (language == null || language.trim().isEmpty()) return null;
        return Locale.forLanguageTag(language.trim().replace('_', '-'));
    }

    /** A context on top of the given one whose resources use the chosen language. */
    public static Context wrap(Context context) {
        Locale locale = getLanguage(context);
        if (locale == null) return context;
        Locale.setDefault(locale);
        return context.createConfigurationContext(withLocale(context.getResources().getConfiguration(), locale));
    }

    /** Puts the chosen language into the context's own resources (for contexts that can't be wrapped). */
    @SuppressWarnings("deprecation")
    public static void update(Context context) {
        Locale locale = getLanguage(context);
        if (locale == null) return;
        Resources resources = context.getResources();
        if (locale.equals(currentLocale(resources.getConfiguration()))) return;
        Locale.setDefault(locale);
        resources.updateConfiguration(withLocale(resources.getConfiguration(), locale), resources.getDisplayMetrics());
    }

    public static Locale currentLocale(Configuration configuration) {
        return configuration.getLocales().isEmpty() ? null : configuration.getLocales().get(0);
    }

    private static Configuration withLocale(Configuration base, Locale locale) {
        Configuration configuration = new Configuration(base);
        configuration.setLocales(new LocaleList(locale));
        configuration.setLayoutDirection(locale);
        return configuration;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

// Stand-in for akexorcist Localization: LocalizationActivity, an activity shown in the language set with setLanguage
package com.akexorcist.localizationactivity.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.akexorcist.localizationactivity.core.LanguageSetting;

import java.util.Locale;

public class LocalizationActivity extends AppCompatActivity {
    // The language this instance shows; null while the system's applies
    private Locale shownLanguage;

    @Override
    protected void attachBaseContext(Context newBase) {
        shownLanguage = LanguageSetting.getLanguage(newBase);
        super.attachBaseContext(LanguageSetting.wrap(newBase));
    }

    /** Language code such as "en", "ar" or "pt-BR"; a blank code keeps the current language. */
    public void setLanguage(String language) {
        setLanguage(LanguageSetting.toLocale(language));
    }

    /**
     * Stores the language for every screen and, when this one shows another, recreates it in the
     * new one. Callers set it before or inside onCreate, so the recreation waits for that step.
     */
    public void setLanguage(Locale locale) {
        if (locale == null || locale.equals(shownLanguage)) return;
        LanguageSetting.setLanguage(this, locale);
        boolean shown = locale.equals(LanguageSetting.currentLocale(getBaseContext().getResources().getConfiguration()));
        shownLanguage = locale;
        if (shown) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isFinishing() && !isDestroyed()) recreate();
        });
    }
}

package com.akexorcist.localizationactivity.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalizationActivityTest {
    private final Locale systemLocale = Locale.getDefault();

    /** Sets its language where the app's screens do: first thing in onCreate. */
    public static class ArabicScreen extends LocalizationActivity {
        static int created;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            created++;
            setLanguage("ar");
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }
    }

    public static class NextScreen extends LocalizationActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(systemLocale);
    }

    @Test
    public void setLanguageRecreatesTheScreenInThatLanguageAndLaterScreensStartInIt() {
        ArabicScreen.created = 0;
        ActivityController<ArabicScreen> controller = Robolectric.buildActivity(ArabicScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // made in the system's language, then once more in Arabic
        assertEquals(2, ArabicScreen.created);
        ArabicScreen shown = controller.get();
        Configuration configuration = shown.getResources().getConfiguration();
        assertEquals("ar", configuration.getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, configuration.getLayoutDirection());
        assertEquals("ar", Locale.getDefault().getLanguage());

        NextScreen next = Robolectric.buildActivity(NextScreen.class).setup().get();
        assertEquals("ar", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}

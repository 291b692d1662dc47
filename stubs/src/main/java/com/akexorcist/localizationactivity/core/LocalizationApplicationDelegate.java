// Stand-in for akexorcist Localization: LocalizationApplicationDelegate, the chosen language for the Application
package com.akexorcist.localizationactivity.core;

import android.app.Application;
import android.content.Context;

public class LocalizationApplicationDelegate {
    private final Application application;

    public LocalizationApplicationDelegate(Application application) {
        this.application = application;
    }

    /** The base context for Application.attachBaseContext, in the chosen language. */
    public Context attachBaseContext(Context context) {
        return LanguageSetting.wrap(context);
    }

    /**
     * The application context with the chosen language in its resources. It stays the
     * Application itself, as libraries that cast it expect.
     */
    public Context getApplicationContext(Context applicationContext) {
        LanguageSetting.update(applicationContext);
        return applicationContext;
    }

    /** A configuration change resets the locale of the resources: put the chosen one back. */
    public void onConfigurationChanged(Context context) {
        LanguageSetting.update(context);
        if (context != application) LanguageSetting.update(application);
    }
}

package com.qualaro.robin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.qualaro.robin.AppRun;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.kotlin.ui.multiplegeo.activity.GeoLocationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.core.model.AppConfig;

/**
 * The regional stores: a store with several geos asks for one at the first start; the
 * choice is kept, and the start loads the chosen store's settings, then and on every later start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GeoChoiceTest {

    private static final String APP_ID = AppConfig.APP_ID;

    @BeforeClass
    public static void backends() throws Exception {
        AppRun.startBackends();
    }

    @Before
    public void geos() {
        StoreSettings.config("MULTIPLE_GEO_LOCATION_ENABLED", "true");
        StoreSettings.addon("multiple_geos", "[{\"appid\": \"" + APP_ID + "\", \"display_name\": \"Robin (EU)\", \"image_url\": \"/images/c1.png\"},"
                + " {\"appid\": \"40712\", \"display_name\": \"Kestrel (US)\", \"image_url\": \"/images/c2.png\"}]");
    }

    @After
    public void reset() {
        StoreSettings.restore();
        AppConfig.APP_ID = APP_ID;
    }

    @Test
    public void theChosenRegionalStoreIsKeptAndLoaded() {
        Activity geo = AppRun.follow(AppRun.launch(), 3000);
        assertEquals(GeoLocationActivity.class, geo.getClass());
        List<String> texts = AppRun.visibleTexts(geo);
        assertTrue(texts.toString(), texts.contains("Robin (EU)") && texts.contains("Kestrel (US)"));

        assertTrue(AppRun.tap(geo, "Kestrel (US)"));
        assertEquals("40712", AppConfig.getlocalMultipleGeoAppId(RuntimeEnvironment.getApplication()));
        assertEquals(HomeActivity.class, AppRun.follow(geo, 3000).getClass());
        assertEquals("40712", AppConfig.APP_ID);

        // a later start (the app's fields back to the build's) loads the kept store, without asking
        AppConfig.APP_ID = APP_ID;
        assertEquals(HomeActivity.class, AppRun.follow(AppRun.launch(), 3000).getClass());
        assertEquals("40712", AppConfig.APP_ID);
    }
}

/*
 * Feeds the storedata answer to ProductParser2.parseStoreConfig, which reports whether it accepted
 * the answer and fills static AppConfig and FeatureFlags values. Pages, widgets and categories are
 * then read back through parsePageConfig, getPageByHandle and FeatureFlags.getCategories, so those
 * tests parse the store config first. Because results land in static fields, the flags and three
 * AppConfig switches are reset before each test, so one test's answer never shows in the next.
 */
package com.qualaro.robin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.core.model.PageConfig;
import app.core.model.Widget;
import app.data.model.Category;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreSettingsParsingTest {

    /**
     * Setting these to false means a later true proves that the parse set it.
     */
    @Before
    public void forgetTheStore() {
        FeatureFlags.clearInstance();
        AppConfig.STORE_IS_ACTIVE = false;
        AppConfig.MAINTENANCE_MODE_ON = false;
        AppConfig.MULTIPLE_GEO_LOCATION_ENABLED = false;
    }

    @Test
    public void theStandInStoreOpensStraightAway() throws Exception {
        // The second argument is null in every test here.
        assertTrue(ProductParser2.parseStoreConfig(StandInStore.storedata(), null));

        assertTrue(AppConfig.STORE_IS_ACTIVE);
        assertFalse(AppConfig.MAINTENANCE_MODE_ON);
        assertFalse(FeatureFlags.isAppLaunchingSoon);
        // The unedited data has no locked routes.
        assertEquals(0, FeatureFlags.lockedRoutes.length());
        assertFalse(AppConfig.MULTIPLE_GEO_LOCATION_ENABLED);
        assertTrue(FeatureFlags.nativeCheckoutEnabled);
        assertEquals("relevance", AppConfig.ADD_ON_CONFIG.getJSONObject("sort").getString("default"));
    }

    @Test
    public void anAnswerThatIsNoStoreIsRefused() throws Exception {
        // A null answer and an error answer are both refused with false.
        assertFalse(ProductParser2.parseStoreConfig(null, null));
        assertFalse(ProductParser2.parseStoreConfig(new JSONObject("{\"status\": \"error\", \"message\": \"unknown appid\"}"), null));
    }

    @Test
    public void theSwitchesOfTheStartRoutesAreRead() throws Exception {
        JSONObject answer = StandInStore.storedata();
        // SPLASH_LOADING_TIME arrives as the string "3" and must come out as the int 3.
        answer.getJSONObject("app_config").put("STORE_IS_ACTIVE", false).put("MAINTENANCE_MODE_ON", true)
                .put("MULTIPLE_GEO_LOCATION_ENABLED", true).put("SPLASH_LOADING_TIME", "3");
        answer.getJSONObject("feature_flags").put("isAppLaunchingSoon", true).put("agePopupEnabled", true)
                .put("lockedRoutes", new JSONArray("[\"*|secret\"]")).put("a_setting_this_app_lacks", true);

        assertTrue(ProductParser2.parseStoreConfig(answer, null));

        assertFalse(AppConfig.STORE_IS_ACTIVE);
        assertTrue(AppConfig.MAINTENANCE_MODE_ON);
        assertTrue(AppConfig.MULTIPLE_GEO_LOCATION_ENABLED);
        assertEquals(3, AppConfig.SPLASH_LOADING_TIME);
        assertTrue(FeatureFlags.isAppLaunchingSoon);
        assertTrue(FeatureFlags.agePopupEnabled);
        assertEquals("*|secret", FeatureFlags.lockedRoutes.getString(0));
    }

    @Test
    public void theBuildSettingsStayWithTheBuild() throws Exception {
        // Saved before parsing, so the values the answer tries to overwrite can be compared
        // afterwards.
        String baseUrl = AppConfig.BASE_API_URL;
        String appId = AppConfig.APP_ID;
        JSONObject answer = StandInStore.storedata();
        answer.getJSONObject("app_config").put("BASE_API_URL", "http://elsewhere.invalid").put("APP_ID", "other-store");

        ProductParser2.parseStoreConfig(answer, null);

        assertEquals(baseUrl, AppConfig.BASE_API_URL);
        assertEquals(appId, AppConfig.APP_ID);
    }

    @Test
    public void relativeImagesAreOnTheMakersServer() throws Exception {
        ProductParser2.parseStoreConfig(StandInStore.storedata(), null);

        // The home page's first widget is a slider. Its relative image path, like the logo's, is
        // joined to BASE_API_URL.
        Widget slider = ProductParser2.parsePageConfig("home").getWidgetList().get(0);
        assertEquals(AppConfig.BASE_API_URL + "/images/b1.png", slider.getDataJSONArray().getJSONObject(0).getString("imageUrl"));
        assertEquals(AppConfig.BASE_API_URL + "/images/logo.png", AppConfig.APP_LOGO_URL);
    }

    @Test
    public void theHomePageHoldsEveryWidgetTypeWithItsBars() throws Exception {
        ProductParser2.parseStoreConfig(StandInStore.storedata(), null);

        PageConfig home = ProductParser2.parsePageConfig("home");
        List<Integer> types = new ArrayList<>();
        for (Widget widget : home.getWidgetList()) types.add(widget.getAddOnType());
        // Every listed add-on type must appear at least once; indexOf then picks the first widget
        // of a type.
        for (int type : new int[]{1, 2, 4, 6, 7, 9, 10, 11, 12, 13, 15, 16, 17, 19, 21, 22}) {
            assertTrue("widget type " + type, types.contains(type));
        }
        Widget singleBanner = home.getWidgetList().get(types.indexOf(21));
        assertEquals(2.0, singleBanner.getAddOnConfig().getDouble("aspectRatio"), 0);
        Widget bestSellers = home.getWidgetList().get(types.indexOf(2));
        assertEquals("Best sellers", bestSellers.getTitle().getString("name"));
        assertTrue(bestSellers.isShowTitle());

        assertTrue(home.isShowBottomBar());
        assertEquals("home", home.getBottomBarAttributeList().get(0).getPage_handle());
        // The bottom bar, toolbar searchbar flag and drawer switch come from the home page's
        // config, while the drawer's widgets live under the handle home-drawer.
        assertEquals(5, home.getBottomBarAttributeList().size());
        assertTrue(home.getToolbarProperties().getJSONObject("flags").getBoolean("searchbar"));
        assertTrue(home.isDrawerEnabled());
        assertEquals(2, ProductParser2.parsePageConfig("home-drawer").getWidgetList().size());
    }

    @Test
    public void aPageTheStoreLacksIsEmpty() throws Exception {
        ProductParser2.parseStoreConfig(StandInStore.storedata(), null);

        // An unknown handle yields a page with no widgets rather than failing.
        assertEquals(0, ProductParser2.getPageByHandle("no-such-page").getWidgetList().size());
    }

    @Test
    public void theDrawerCategoriesFormATree() throws Exception {
        ProductParser2.parseStoreConfig(StandInStore.storedata(), null);

        List<Category> categories = FeatureFlags.getCategories();
        assertEquals("Clothing", categories.get(0).getName());
        // Children hang off their parent category, here the first category's second child with its
        // collection path. A category without children has an empty list.
        assertEquals("/collections/hoodies", categories.get(0).getChildArray().get(1).getValue());
        assertEquals(0, categories.get(1).getChildArray().size());
    }
}

package app.core.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.github.barteksc.pdfviewer.PDFView;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import store.core.model.BottomBarItem;

/**
 * The app's and the store's settings, read everywhere as plain static fields.
 *
 * Build-time values (store id, base URLs, Shopify domain and token, platform...) come from
 * robin-settings.properties shipped with the code. The store's settings from /api/v2/storedata
 * (colours, texts, switches) are written in by ProductParser2.parseStoreConfig; until then the
 * fields hold the defaults below.
 */
public class AppConfig {

    private static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = AppConfig.class.getResourceAsStream("/robin-settings.properties")) {
            if (in != null) SETTINGS.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String setting(String key, String fallback) {
        return SETTINGS.getProperty(key, fallback).trim();
    }

    // Build-time settings
    public static String APP_ID = setting("APP_ID", "");
    public static String APP_NAME = setting("APP_NAME", "");
    public static String BASE_API_URL = setting("BASE_API_URL", "");
    public static String RETROFIT_BASE_API_URL = setting("RETROFIT_BASE_API_URL", "");
    public static String OTP_LOGIN_BASE_API_URL = setting("OTP_LOGIN_BASE_API_URL", "");
    public static String STORE_PLATFORM = setting("STORE_PLATFORM", "Shopify");
    public static String STORE_URL = setting("STORE_URL", "");
    public static String SHOPIFY_DOMAIN = setting("SHOPIFY_DOMAIN", "");
    public static String SHOPIFY_STOREFRONT_ACCESSTOKEN = setting("SHOPIFY_STOREFRONT_ACCESSTOKEN", "");
    public static String QUALARO_VERSION = setting("QUALARO_VERSION", "");
    public static boolean HAS_PREVIEW_MODE_ENABLED = Boolean.parseBoolean(setting("HAS_PREVIEW_MODE_ENABLED", "false"));
    public static String PACKAGE_NAME = "";

    // Page handles of the bottom bar and the pages they open
    public static final String BOTTOM_BAR_HOME = "home";
    public static final String BOTTOM_BAR_CART = "cart";
    public static final String BOTTOM_BAR_MY_ACCOUNT = "my_account";
    public static final String BOTTOM_BAR_ABOUT = "about";
    public static final String BOTTOM_BAR_CONTACT = "contact";
    public static final String BOTTOM_BAR_WISH_LIST = "wish_list";
    public static final String BOTTOM_BAR_WISHLIST = "wishlist";
    public static final String BOTTOM_BAR_COLLECTION = "collection";
    public static final String BOTTOM_BAR_NOTIFICATION = "notification";
    public static final String BOTTOM_BAR_SEARCH = "search";
    public static final String BOTTOM_BAR_BLOG = "blog";

    // Store state
    public static boolean STORE_IS_ACTIVE = false;
    public static boolean MAINTENANCE_MODE_ON = false;
    public static boolean SHOULD_FORCE_UDPATE = false;
    public static boolean MULTIPLE_GEO_LOCATION_ENABLED = false;
    public static int SPLASH_LOADING_TIME = 0;
    public static String APP_LOGO_URL = "";
    public static String SUPPORT_MAIL = "";
    public static String IOS_APP_ID = "";
    public static String DEFAULT_COUNTRY = "";
    public static boolean FORCE_DEFAULT_COUNTRY = false;
    public static String CUSTOM_REGISTRATION_URL = "";
    public static boolean URL_BASED_REGISTRATION_ENABLED = false;

    // Colours ("#RRGGBB"); the empty ones are optional and checked before use
    public static String PRIMARY_COLOR = "#212121";
    public static String ACCENT_COLOR = "#FF4081";
    public static String PRIMARY_TEXT_COLOR = "#212121";
    public static String TOOLBAR_COLOR = "#FFFFFF";
    public static String TOOLBAR_CONTENT_COLOR = "#212121";
    public static String SYSTEM_BAR_COLOR = "#FFFFFF";
    public static String BUY_BUTTON_COLOR = "#212121";
    public static String BOTTOMBAR_TINT = "#9E9E9E";
    public static String BADGE_COLOR = "#F44336";
    public static String BADGE_TEXT_COLOR = "#FFFFFF";
    public static String DISCOUNT_TEXT_COLOR = "#388E3C";
    public static String VENDOR_TEXT_COLOR = "#757575";
    public static String PRIMARY_BUTTON_TEXT_COLOR = "";
    public static String APPLY_FILTER_BUTTON_COLOR = "";
    public static String CHAT_BUTTON_COLOR = "";
    public static String OUT_OF_STOCK_COLOR = "";
    public static String OPTION_VALUE_COLOR = "";
    public static String PLUS_MINUS_BUTTON_COLOR = "";
    public static String LOGIN_ATTRIBUTED_TEXT_COLOR = "";
    public static String REVIEW_STAR_COLOR = "";

    // Product and cart display
    public static String TOOLBAR_CART_ICON = "";
    public static int CUSTOM_CART_BUTTON_SIZE = 0;
    public static int CUSTOM_CART_ICON_SIZE = 0;
    public static int PRODUCT_NAME_LABEL = 0;
    public static int SELLING_PRICE_LABEL = 0;
    public static float PRODUCT_IMG_ASPECT_RATIO = 0;
    public static boolean PRODUCT_IMG_ASPECT_FILL = false;
    public static boolean CART_IMG_ASPECT_FILL = false;
    public static String HIDE_BUY_BUTTON_TAG = "";
    public static boolean HIDE_OUT_OF_STOCK = false;
    public static boolean OUT_OF_STOCK_IMAGE = false;
    public static String OUT_OF_STOCK_IMAGE_URL = "";
    public static String EMPTY_STATE_NOTIFICATION_PAGE = "";
    public static String EMPTY_STATE_SEARCH_RESULTS_PAGE = "";
    public static String EMPTY_STATE_WISHLIST_PAGE = "";
    public static boolean PULL_TO_REFRESH_ENABLED = true;
    public static boolean IS_INITIAL_FILTER = false;
    public static boolean AUTO_MAPP_ENABLED_KARTROCKET = false;

    // Checkout
    public static boolean SHOULD_USE_STORE_ADDRESS = false;
    public static boolean DISABLE_SHIPPING_RATES = false;
    public static boolean HIDE_COUPONCODE_BOX = false;
    public static boolean ORDERSUMMARY_HIDE_COUPONCODE_BOX = false;
    public static boolean hideEstimatedTax = false;
    public static boolean sendDefaultAddressInWebcheckout = false;
    public static boolean IS_LIVE_VIDEO_SALE = false;

    // Third-party services, off while their keys are empty
    public static String ANALYTIC_KEY = "";
    public static boolean IS_CLEVERTAP_ENABLED = false;
    public static boolean FACEBOOK_SDK_ENABLED = false;
    public static String FACEBOOK_SDK_APPID = "";
    public static String LIVE_FIREBASE_APPLICATION_ID = "";
    public static String LIVE_FIREBASE_API_KEY = "";
    public static String LIVE_FIREBASE_CHAT_LINK = "";

    // Page configs by page name ("order_summary_page", "wishlist_page", ...) and the add-on config
    public static JSONObject DEFAULT_PAGES_JSON = new JSONObject();
    public static JSONObject ADD_ON_CONFIG = null;
    public static BottomBarItem bottomBarAttribute = null;

    // Cart product id -> handle, kept in prefs by StoreUiHelper
    public static HashMap<String, String> cartProductsHandle = new HashMap<>();

    public static Typeface TYPEFACE_DEFAULT = Typeface.DEFAULT;
    public static Typeface TYPEFACE_BOLD = Typeface.DEFAULT_BOLD;

    // The viewer of the open PDF screen
    public static PDFView pdfView;

    public static final LabelKeys labelKeys = new LabelKeys();

    private static Context appContext;

    public static class Images {
        public static String EMPTY_NOTIF_URL = "";
        public static String EMPTY_WISHLIST_URL = "";
    }

    public static class ImageConfig extends Images {
    }

    /**
     * Translation keys of the product page's labels.
     */
    public static class LabelKeys {
        public String getRecentlyViewedKey() { return "recently_viewed"; }
        public String getBrandKey() { return "brand"; }
        public String getBarcodeKey() { return "barcode"; }
        public String getQuantityKey() { return "quantity"; }
        public String getInStockKey() { return "in_stock"; }
        public String getOutOfStockKey() { return "out_of_stock"; }
        public String getSkuKey() { return "sku"; }
        public String getRewardPointsKey() { return "reward_points"; }
        public String getRelatedKey() { return "related_products"; }
    }

    /**
     * Called first in Application.onCreate: takes the values that depend on the installed app.
     */
    public static void loadConstants(Context context) {
        appContext = context.getApplicationContext();
        PACKAGE_NAME = context.getPackageName();
    }

    static Context getAppContext() {
        return appContext;
    }

    /**
     * Sets the regular and bold typefaces from the "fonts" object of the store settings
     * ({"regular": "fonts/x.ttf", "bold": "fonts/y.ttf"}, asset paths). A missing or unreadable
     * font keeps the system one.
     */
    public static void initFonts(JSONObject rootJson, Activity activity) {
        JSONObject fonts = rootJson == null ? null : rootJson.optJSONObject("fonts");
        TYPEFACE_DEFAULT = loadFont(activity, fonts == null ? "" : fonts.optString("regular"), Typeface.DEFAULT);
        TYPEFACE_BOLD = loadFont(activity, fonts == null ? "" : fonts.optString("bold"), Typeface.DEFAULT_BOLD);
    }

    private static Typeface loadFont(Context context, String assetPath, Typeface fallback) {
        if (assetPath.isEmpty()) return fallback;
        try {
            return Typeface.createFromAsset(context.getAssets(), assetPath);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    /** The store chosen on the geo-location screen, which replaces APP_ID. */
    public static String getlocalMultipleGeoAppId(Context context) {
        return prefs(context).getString("multiple_geo_app_id", "");
    }

    public static void setlocalMultipleGeoAppId(Context context, String appId) {
        prefs(context).edit().putString("multiple_geo_app_id", appId).apply();
    }

    public static String getlocalMultipleGeoDisplayName(Context context) {
        return prefs(context).getString("multiple_geo_display_name", "");
    }

    public static void setlocalMultipleGeoDisplayName(Context context, String name) {
        prefs(context).edit().putString("multiple_geo_display_name", name).apply();
    }

    /** Product list layout chosen on the search results: 1 grid (as they open), 0 list. */
    public static int getDisplayType(Context context) {
        return prefs(context).getInt("display_type", 1);
    }

    public static void setDisplayType(Context context, int displayType) {
        prefs(context).edit().putInt("display_type", displayType).apply();
    }

    /** Whether the web store auto-login has already run for the signed-in customer. */
    public static boolean getIsAutoLoginEnabled(Context context) {
        return prefs(context).getBoolean("auto_login_done", false);
    }

    public static void isAutoLoginEnabled(Context context, boolean done) {
        prefs(context).edit().putBoolean("auto_login_done", done).apply();
    }

    /** The push campaign the app was opened from, and until when (ms) orders count for it. */
    public static void setNotificationCampaignId(Context context, String campaignId) {
        prefs(context).edit().putString("notification_campaign_id", campaignId).apply();
    }

    public static void setNotificationCampaignIdTime(Context context, long expiresAt) {
        prefs(context).edit().putLong("notification_campaign_id_time", expiresAt).apply();
    }
}

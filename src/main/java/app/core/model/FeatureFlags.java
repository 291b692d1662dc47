/*
 * Holds the store's switches and settings as public static fields that screens read and write
 * directly, plus a few values screens hand to each other, such as the selected product and the
 * related and cart product lists. A static block, placed after every field initialiser, records
 * the starting value of each public, static, non-final field. clearInstance writes those values
 * back, swapping mutable defaults for fresh empty instances. ListPreferences reads lockedRoutes
 * and the lockedRoute strings, and AgePopup takes its texts from addonConfigJson.
 */
package app.core.model;

import android.graphics.drawable.Drawable;

import com.qualaro.robin.kotlin.data.model.config.dynamicform.FormModels;
import com.qualaro.robin.kotlin.data.remote.models.onboarding.SupportedLanguage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.model.Category;
import app.data.model.Product;
import model.ActionItem;
import model.AppState;
import model.Order;

/**
 * The store's feature switches and their settings, written by ProductParser2.parseStoreConfig from
 * /api/v2/storedata, plus a little state the screens share (selected product, related products,
 * cart of the multi-vendor checkout). Each field keeps its default until the settings set it.
 */
public class FeatureFlags {

    // The settings as fetched, and their parts that screens read as JSON
    public static JSONObject rootJson = null;
    /**
     * Null until the settings set it, and AgePopup.show then falls back to its built-in texts.
     * clearInstance leaves it null again, since a null default matches none of the instance checks
     * there.
     */
    public static JSONObject addonConfigJson = null;
    /**
     * Starts as an empty object, so getPagesJSONObject returns an empty object rather than null
     * before the settings arrive.
     */
    public static JSONObject pagesJson = new JSONObject();
    public static JSONObject webView = new JSONObject();
    public static JSONObject shopifyAutoLogin = new JSONObject();
    public static JSONObject customRegistration = new JSONObject();
    public static JSONObject onBoardPage = new JSONObject();
    public static JSONObject discountText = null;
    public static JSONObject bottomSheetObject = null;
    /**
     * When null, ListPreferences.checkAccess opens every path and logRouteAccess does nothing.
     * Otherwise each entry is an object with id, path, type, password, tags and message, and
     * checkAccess walks the entries in order.
     */
    public static JSONArray lockedRoutes = null;
    public static FormModels dynamicFormConfig = new FormModels();
    /**
     * The holder exists from the start but carries a null config. clearInstance replaces it with a
     * new OnboardingPageModel, so a config set for the previous store does not carry over.
     */
    public static OnboardingPageModel onboardingPageModel = new OnboardingPageModel();
    public static List<Category> categories = new ArrayList<>();
    public static List<ActionItem> deepLinkMappings = new ArrayList<>();

    // Start-up and account
    public static boolean isAppLaunchingSoon = false;
    public static boolean developerModeEnabled = false;
    public static boolean agePopupEnabled = false;
    public static boolean onboardPageEnabled = false;
    public static boolean onboardingPreferencesEnabled = false;
    public static boolean multiLanguageEnabled = false;
    public static boolean multiCurrencyEnabled = false;
    public static String defaultLanguage = "";
    public static String isoCurrencyCode = "";
    public static boolean otpLoginEnabled = false;
    public static boolean needPhoneNumberForRegistration = false;
    public static boolean guestCheckoutEnabled = false;
    public static boolean fbLoginEnabled = false;
    public static boolean googleLoginEnabled = false;
    public static String google_client_id = "";
    public static String privacy_policy_url = "";
    public static boolean customRegistrationUrlEnabled = false;
    public static boolean customerTagsEnabled = false;

    // Locked routes: the whole store, every product page, and the password/path separator
    public static String lockedRouteEntireStore = "*";
    /**
     * Both strings here are "/products". ListPreferences.covers turns that into the prefix
     * "/products/", so the route covers "/products" itself and "/products/shirt", but not
     * "/productsale". The "*" above matches any path.
     */
    public static String lockedRouteAll = "/products";
    public static String lockedRouteProductPage = "/products";
    /**
     * Joins password and path in the unlocked list kept by ListPreferences: password "abc" on path
     * "/products" is stored as "abc|/products". Entries saved under a different separator no
     * longer match.
     */
    public static String lockedRouteSeparator = "|";
    public static boolean lockedRouteHidePrice = false;
    public static String lockedRouteLogo = "";
    public static String lockedRouteBgColor = "";
    public static String lockedRouteButtonColor = "";

    // Look
    public static boolean bottombarDynamicColorEnabled = false;
    public static String bgColor = "";
    public static String tintColor = "#000000";
    public static boolean customToastEnabled = false;
    public static String bg_color = "";
    public static String font_color = "";
    public static String android_font_size = "14";
    public static String globalPlaceholderURL = "";
    public static Drawable globalPlaceholder = null;
    public static boolean christmasEnabled = false;
    public static boolean valentineEnabled = false;
    public static boolean disablePullToRefresh = false;
    public static String invalidDeeplinkKeywords = "";
    public static boolean browserDeeplinkEnabled = false;
    public static boolean homeIconInSearchResultsPagesEnabled = false;

    // Catalogue and search
    public static boolean suggestionsEnabled = false;
    public static boolean switch_search_suggestion_section = false;
    public static boolean savedSearchNotifEnabled = false;
    public static boolean sortFilterEnabled = false;
    public static boolean multiSelectionFilterEnabled = false;
    public static boolean findifyEnabled = false;
    public static boolean imageSearchEnabled = false;
    public static boolean shareCollectionEnabled = false;
    public static boolean blogEnabled = false;
    public static boolean hideOutOfStockProducts = false;
    public static boolean showOutofStockProducts = false;
    public static boolean relatedProductsEnabled = false;
    public static List<Product> relatedProducts = new ArrayList<>();
    public static boolean variantsAsPopupEnabled = false;
    public static boolean hideDefaultVariantEnabled = false;
    public static String default_variant = "Default Title";
    public static boolean autoSelectOptionValues = false;
    public static boolean showShopifyOptionsInDropdown = false;
    public static boolean addToCartButtonViewEnabled = false;
    /**
     * These defaults are true, like minMaxifyCombineProductValid, and clearInstance restores that,
     * so a reset turns them on again rather than off.
     */
    public static boolean plus_minus_at_top = true;
    public static boolean wishlist_at_top = true;
    public static boolean showPlusMinusAtImageBottom = false;
    public static boolean disablePlusMinusForMultipleVariants = false;
    public static boolean productWishlistFlagEnabled = false;
    public static boolean contactForPriceEnabled = false;

    // Product page
    public static boolean productCustomizerEnabled = false;
    public static boolean customProductOptionsEnabled = false;
    public static boolean viaEnabled = false;
    public static boolean quantityBreaksEnabled = false;
    public static boolean boldSubscriptionEnabled = false;
    public static boolean bactToStockFlagEnabled = false;
    public static boolean crossSellEnabled = false;
    public static boolean isShopifyEmiEnabled = false;
    public static boolean productReviewsEnabled = false;
    public static boolean reviewsWebView = false;
    public static boolean writeReviewImageEnabled = false;
    public static boolean judgemeValidationEnabled = false;
    public static String judgeme_response_msg = "";
    /** Review sources (the product page's "source_to_show_review_form") whose form the page opens. */
    public static List<String> reviewFormSources = new ArrayList<>();
    public static boolean looxEnabled = false;
    public static boolean looxClosePage = false;
    public static boolean isWishlistEnabled = false;
    public static boolean isPriceTestingEnabled = false;

    // Cart
    public static boolean restrictCartLimitEnabled = false;
    public static int restricted_cart_limit = 0;
    public static boolean minMaxifyEnabled = false;
    public static boolean minMaxifyCombineProductValid = true;
    public static String minMaxifyAlertTitleMsg = "";
    public static String minMaxifyCombineProductMinimumAlertMsg = "";
    public static String minMaxifyCombineProductMaximumAlertMsg = "";
    public static String minMaxifyCombineProductMultipleAlertMsg = "";
    public static boolean cartBottomSheetEnabled = false;
    public static boolean stackDiscountsEnabled = false;
    public static String cart_ribbon_enabled_pages = "";
    public static boolean boxLogicEnabled = false;
    public static boolean boxLogicAndroidEnabled = false;
    public static double BoxlogicValue = 1;
    public static String boxLogicProductBgColor = "#FFFFFF";
    /**
     * Starts as an empty Product rather than null. clearInstance assigns a fresh one, so changes
     * made to the old instance are not kept.
     */
    public static Product boxProduct = new Product();
    public static boolean showFreeEnabled = false;
    public static boolean showLineItemPriceInCart = false;
    public static boolean hideQtyManipulator = false;
    public static boolean isShippingProtectionEnabled = false;
    public static boolean zapietDeliveryOptionsEnabled = false;
    public static List<Product> cartProducts = new ArrayList<>();

    // Checkout
    public static boolean nativeCheckoutEnabled = false;
    public static boolean multiVendorCheckoutEnabled = false;
    public static boolean chromeCheckoutEnabled = false;
    public static boolean swapMyShopifyDomain = false;
    public static boolean webAppleGooglePayEnabled = false;
    public static boolean privateDeliveryEnabled = false;
    public static boolean autoApplyCouponEnabled = false;
    public static boolean zipcodeValidatorEnabled = false;
    public static boolean textZipcodeEnabled = false;
    public static boolean redirectHomeAfterPaymentEnabled = false;
    public static boolean sslCertificateValidationEnabled = false;
    public static boolean decodedShopifyOrderIDClevertapEnabled = false;
    public static String couponCodeUsedStr = "";

    // Rewards, chat and other services
    public static boolean flitsEnabled = false;
    public static boolean rewardifyFlagEnabled = false;
    public static boolean loyaltyProgramEnabled = false;
    public static boolean loyaltyRewardEnabled = false;
    public static boolean growaveEnabled = false;
    public static boolean growaveRewardsEnabled = false;
    public static boolean chatEnabled = false;
    public static boolean android_new_live_video_design_enabled = false;
    public static boolean postAffiliateProEnabled = false;
    public static boolean cleverTapEnabled = false;
    public static boolean branchSDKEnabled = false;
    public static boolean androidSentry = false;
    public static boolean GrowlyticsEnabled = false;
    public static String deviceId = "";

    /**
     * Private, so the default snapshot skips it, and clearInstance sets it to null by hand.
     */
    private static Product selectedProduct;

    /** The onboarding page's settings: the languages (and their countries) to choose from. */
    public static class OnboardingPageModel {
        /**
         * Null until setOnboardingConfig is called.
         */
        private OnboardingConfig onboardingConfig;

        public OnboardingConfig getOnboardingConfig() {
            return onboardingConfig;
        }

        public void setOnboardingConfig(OnboardingConfig onboardingConfig) {
            this.onboardingConfig = onboardingConfig;
        }
    }

    public static class OnboardingConfig {
        /**
         * Starts as an empty list, so the languages are empty rather than null before a list is
         * set.
         */
        private List<SupportedLanguage> supportedLanguages = new ArrayList<>();

        public List<SupportedLanguage> getSupportedLanguages() {
            return supportedLanguages;
        }

        public void setSupportedLanguages(List<SupportedLanguage> supportedLanguages) {
            this.supportedLanguages = supportedLanguages;
        }
    }

    /**
     * Returns the field itself, not a copy. After clearInstance the field points at a new list,
     * while a caller that kept the old reference still sees the old contents.
     */
    public static List<Category> getCategories() {
        return categories;
    }

    /** Pages of the store's settings by key, such as the about page. */
    public static JSONObject getPagesJSONObject() {
        return pagesJson;
    }

    public static Order getCurrentOrder() {
        return AppState.getCurrentOrder();
    }

    /** A product handed to the product page without a fetch (KartRocket deep links). */
    public static Product getSelectedProduct() {
        // Null until set, and null again after clearInstance.
        return selectedProduct;
    }

    public static void setSelectedProduct(Product product) {
        selectedProduct = product;
    }

    // Every field's default, taken once all initialisers above have run
    private static final Map<Field, Object> DEFAULTS = new HashMap<>();

    static {
        // Runs after every field initialiser because Java runs static initialisers in textual
        // order. Placed above a field, it would record that field's zero value (null, false, 0)
        // instead of its default.
        for (Field field : FeatureFlags.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // The filter leaves out the private selectedProduct and DEFAULTS itself.
            if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                try {
                    // Primitive fields come back boxed. A mutable default stored here is the very
                    // object the field holds, which is why clearInstance does not put those back
                    // as they are.
                    DEFAULTS.put(field, field.get(null));
                } catch (IllegalAccessException ignored) {
                }
            }
        }
    }

    /**
     * Forgets the loaded store (preview app switching stores): every switch and setting goes back
     * to its default, lists start empty, and the shared order and selected product are dropped.
     */
    public static void clearInstance() {
        for (Map.Entry<Field, Object> entry : DEFAULTS.entrySet()) {
            Object value = entry.getValue();
            // A recorded list, JSON object, Product, onboarding model or form model may have been
            // filled since start-up, so each is replaced by a new empty instance of its kind.
            // Strings, numbers and booleans go back as recorded.
            if (value instanceof List) value = new ArrayList<>();
            else if (value instanceof JSONObject) value = new JSONObject();
            else if (value instanceof Product) value = new Product();
            else if (value instanceof OnboardingPageModel) value = new OnboardingPageModel();
            else if (value instanceof FormModels) value = new FormModels();
            try {
                // A static field takes null as its target, and Field.set unboxes a boxed default
                // for a primitive field.
                entry.getKey().set(null, value);
            } catch (IllegalAccessException ignored) {
            }
        }
        selectedProduct = null;
        AppState.clear();
    }
}

package com.qualaro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import com.qualaro.integrations.agora.ui.activity.AgoraLiveAudienceActivity;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.BlogListActivity;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.activity.DynamicActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.MyOrdersActivity;
import com.qualaro.robin.activity.NotificationActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.robin.activity.SizeChartActivity;
import com.qualaro.robin.activity.WishlistActivity;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.robin.fragment.SuperFragment;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.address.ShippingRateRepository;
import com.qualaro.robin.kotlin.data.local.PreferenceStore;
import com.qualaro.robin.kotlin.data.remote.models.onboarding.SupportedLanguage;
import com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.activity.AudienceLiveVideoActivity;
import com.qualaro.robin.kotlin.integrations.liveVideo.replayLiveVideo.activity.ReplayLiveVideoActivity;
import com.qualaro.robin.kotlin.integrations.liveVideo.replayLiveVideo.fragment.ReplayLiveVideoFragment;
import com.qualaro.robin.kotlin.session.Session.FontConfig;
import com.qualaro.robin.kotlin.translations.TranslationKeyAccess;
import com.qualaro.robin.kotlin.ui.about.activity.AboutActivityKt;
import com.qualaro.robin.kotlin.ui.contactus.activity.ContactActivityKt;
import com.qualaro.robin.kotlin.ui.countrylistpage.activity.CountryListActivity;
import com.qualaro.robin.kotlin.ui.growaverewards.activity.GrowaveRewardsActivityKt;
import com.qualaro.robin.kotlin.ui.html.HtmlKtActivity;
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt;
import com.qualaro.robin.kotlin.ui.multiplegeo.activity.GeoLocationActivity;
import com.qualaro.robin.activity.MyAccountActivity;
import com.qualaro.robin.kotlin.ui.register.activity.RegisterActivityKt;
import com.qualaro.robin.kotlin.ui.videoview.activity.FullScreenVideoActivity;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;

import shop.core.services.ChatHelper;
import services.EventTracker;
import shop.core.services.MultiCurrencyHelper;
import shop.core.services.RewardsHelper;
import app.common.storage.prefs.ListPreferences;
import shop.core.services.access.AccessResult;
import app.core.model.AppConfig;
import app.core.model.UserSession;
import app.core.model.FeatureFlags;
import model.ActionItem;
import model.Order;
import app.data.model.Product;

import java.net.URI;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static methods and no fields, so each call works from its arguments and the global
 * config objects alone.
 */
public class NavigationUtils {

    /**
     * Opens BrowserActivity on the order's web checkout URL, with the product names, total price,
     * a translated title and the live-sale flag as extras. A null order or null total price throws
     * inside the outer try, so the error is reported and no screen opens. A failure inside the
     * product loop alone does not stop the launch.
     */
    public static void openWebCheckout(Order order, Context mContext, boolean isLiveSale) {
        try {


            // The product list is a label only: a failure while building it is reported and
            // checkout still opens with what was collected. For items "A" and "B" the loop builds
            // "A, B, " and dropping the trailing separator leaves "A, B". An empty order leaves the
            // string empty and skips the trim.
            StringBuilder arg = new StringBuilder();
            try {
                for (Product mProduct : order.orderedItems) {
                    arg.append(mProduct.getName()).append(", ");
                }
                if (arg.length() > 1) {
                    arg.setLength(arg.length() - 2);

                }
            } catch (Exception e) {
                MyApplicationKt.reportException(e,false);

                e.printStackTrace();
            }
            Intent intentcheckout = new Intent(mContext, BrowserActivity.class);
            intentcheckout.putExtra("url",order.shopifyWebCheckoutURL);
            intentcheckout.putExtra("products", arg.toString());
            intentcheckout.putExtra("totalPrice", order.totalPrice.toString());
            // The title is looked up by the checkout translation key, and the bundled
            // checkout_button_title string is passed along with it.
            intentcheckout.putExtra("screenName", StringUtils.fetchTranslation(TranslationKeyAccess.INSTANCE.getCheckoutTitleKey(), mContext.getResources().getString(R.string.checkout_button_title)));
            intentcheckout.putExtra("isLiveSale", isLiveSale);
            intentcheckout.putExtra("screen", "Checkout");
            mContext.startActivity(intentcheckout);
        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();
        }


    }


    /**
     * Sends shareLink as plain text to one target package. When no suitable app is installed it
     * opens shareLink itself with ACTION_VIEW, so the user still reaches the link. openSocialShare
     * passes its rule through for the first target and an empty string for the second, so only the
     * first target can switch to the fallback package.
     */
    private static void shareToPackage(String packageName, Context mContext, String shareLink, String rule) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        // NEW_DOCUMENT opens the target app's share screen as its own entry in recents instead of
        // inside this task.
        int i = Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        share.addFlags(i);
        share.putExtra(Intent.EXTRA_TEXT, shareLink);
        boolean isInstalled = StoreUiHelper.isAppInstalled(mContext, packageName);
        // Facebook shares fall back to Facebook Lite when the main app is missing
        if (!rule.isEmpty() && !isInstalled) {
            isInstalled = StoreUiHelper.isAppInstalled(mContext, "com.facebook.lite");
            packageName = "com.facebook.lite";
        }
        if (isInstalled) {

            // setPackage skips the chooser and sends the intent straight to the chosen package.
            share.setPackage(packageName);
            mContext.startActivity(share);
        } else {

            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shareLink)));
        }
    }

    /**
     * Finds the onboarding language whose code equals StringUtils.getLanguageCode(), taking the
     * first match in list order. The result is never null: with no onboarding config, an empty
     * list or no match, a new empty SupportedLanguage is returned.
     * FeatureFlags.onboardingPageModel itself must be non-null, because it is read before any
     * check.
     */
    public static SupportedLanguage getCurrentLanguageModel() {
        SupportedLanguage languageModel = new SupportedLanguage();
        if (FeatureFlags.onboardingPageModel.getOnboardingConfig() != null) {
            List<SupportedLanguage> supportedLanguages = FeatureFlags.onboardingPageModel.getOnboardingConfig().getSupportedLanguages();

            if (supportedLanguages.size() > 0) {
                for (int k = 0; k < supportedLanguages.size(); k++) {
                    if (supportedLanguages.get(k).getLanguageCode().equals(StringUtils.getLanguageCode())) {
                        languageModel = supportedLanguages.get(k);
                        break;
                    }
                }
            }
        }

        return languageModel;
    }

    /**
     * Chooses a handler for a link. A URI that StoreUiHelper does not accept as a deep link goes
     * to the in-app browser, and otherwise STORE_PLATFORM picks the parser. For any other platform
     * value, home opens unless fromActivity is "home" in any letter case, so a call made from home
     * leaves the user where they are.
     */
    public static void openUri(URI uri, Context context, Activity activity, String fromActivity, String screenName) {
        if (!StoreUiHelper.isValidDeeplink(uri.toString())) {
            openInBrowser(uri, screenName, context, fromActivity);
        } else if (AppConfig.STORE_PLATFORM.equals("Shopify")) {

            // The extension is everything from the last dot onward, so only links ending in a
            // video suffix match. A link ending in "/clip.mp4" yields ".mp4" and opens the video
            // player. A product link whose only dot is in its host yields the host's ending plus
            // the whole path, which matches neither suffix, so it goes to openShopifyLink. A URL
            // without dots keeps the empty extension.
            String url = uri.toString();
            String customExt = "";
            try {
                if (url.contains(".")) {

                    customExt = url.substring(url.lastIndexOf("."));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (customExt.equals(".mov")) {
                Intent videointent = new Intent(context, FullScreenVideoActivity.class);
                videointent.putExtra("url", url);
                context.startActivity(videointent);
            } else if (customExt.equals(".mp4")) {
                Intent videointent = new Intent(context, FullScreenVideoActivity.class);
                videointent.putExtra("url", url);
                context.startActivity(videointent);
            } else {
                openShopifyLink(uri, screenName, context, fromActivity, activity);
            }
        } else if (AppConfig.STORE_PLATFORM.equals("KartRocket")) {
            // The second platform value uses its own path rule in openKartRocketLink.
            openKartRocketLink(uri, screenName, context, fromActivity);
        } else {

            if (!fromActivity.equalsIgnoreCase("home"))
                openHome(context, false);
        }
        // Runs after every branch, so a splash caller is always closed once the next screen has
        // been started, and activity must be non-null for such callers. This match is
        // case-sensitive, unlike the "home" check above.
        if (fromActivity.equals("Splash"))
            activity.finish();
    }

    /**
     * Dispatches on the ActionItem's type and uses its value as whatever that type needs: an id,
     * handle, keyword, URL or page name. Types are matched case-sensitively except oUrl and eUrl.
     * An unknown type does nothing, and so does a chat or reward type whose feature flag is off.
     * Any exception is reported and swallowed, including the one startActivity throws when no app
     * handles an intent.
     */
    public static void openDeepLink(Activity currentActivity, Context context, ActionItem actionItem, String source) {
        try {


            // The item's name serves as both the category string and the toolbar title, and its
            // value is the category id.
            if (actionItem.getType().equals("category")) {
                Intent i = new Intent(context, SearchResultsActivity.class);
                i.putExtra("categoryString", actionItem.getName());
                i.putExtra("toolbarTitle", actionItem.getName());
                i.putExtra("categoryId", actionItem.getValue());
                i.putExtra("source", source);
                context.startActivity(i);
            } else if (actionItem.getType().equals("vendor")) {
                Intent intent = new Intent(context, SearchResultsActivity.class);
                intent.putExtra("toolbarTitle", actionItem.getName());
                intent.putExtra("vendor", actionItem.getValue());
                intent.putExtra("source", source);
                context.startActivity(intent);
            } else if (actionItem.getType().equals("product")) {
                Intent productDetails = new Intent(context, ProductDetailsActivity.class);
                productDetails.putExtra("productID", actionItem.getValue());
                productDetails.putExtra("source", source);
                context.startActivity(productDetails);
            } else if (actionItem.getType().equals("search")) {
                // The value is the search keyword and the item's sort parameter is passed through.
                // This branch sends no source extra.
                Intent intent = new Intent(context, SearchResultsActivity.class);
                intent.putExtra("toolbarTitle", actionItem.getName());
                intent.putExtra("keyword", actionItem.getValue());
                intent.putExtra("sortParam", actionItem.getSortparam());

                context.startActivity(intent);

            } else if (actionItem.getType().equals("live_video")) {
                // Live video needs a signed-in user. The design flag picks between the two
                // audience activities, and both get the same value extra. A guest goes to login
                // with source "live_video".
                if (UserSession.getCurrentUser() != null) {
                    if (FeatureFlags.android_new_live_video_design_enabled) {
                        Intent mainIntent = new Intent(context, AudienceLiveVideoActivity.class);
                        mainIntent.putExtra("value", actionItem.getValue());
                        context.startActivity(mainIntent);
                    } else {
                        Intent mainIntent = new Intent(context, AgoraLiveAudienceActivity.class);
                        mainIntent.putExtra("value", actionItem.getValue());
                        context.startActivity(mainIntent);
                    }

                } else {
                    Intent mainIntent = new Intent(context, LoginActivityKt.class);
                    mainIntent.putExtra("source", "live_video");
                    context.startActivity(mainIntent);
                }
            } else if (actionItem.getType().equalsIgnoreCase("oUrl")) {

                // When any of the three browser packages is installed, the link opens in a Custom
                // Tab pinned to the first installed one, in the order checked here. launchUrl
                // takes currentActivity, so it must be non-null on this path. Without those
                // packages, a plain ACTION_VIEW lets the system pick an app.
                if (StoreUiHelper.isAppInstalled(context, "com.android.chrome") || StoreUiHelper.isAppInstalled(context, "com.chrome.dev") || StoreUiHelper.isAppInstalled(context, "com.chrome.beta")) {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    CustomTabsIntent customTabsIntent = builder.build();
                    if (StoreUiHelper.isAppInstalled(context, "com.android.chrome"))
                        customTabsIntent.intent.setPackage("com.android.chrome");
                    else if (StoreUiHelper.isAppInstalled(context, "com.chrome.dev"))
                        customTabsIntent.intent.setPackage("com.chrome.dev");
                    else if (StoreUiHelper.isAppInstalled(context, "com.chrome.beta"))
                        customTabsIntent.intent.setPackage("com.chrome.beta");
                    customTabsIntent.launchUrl(currentActivity, Uri.parse(actionItem.getValue()));
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionItem.getValue()));
                    intent.putExtra("source", source);
                    context.startActivity(intent);
                }
            } else if (actionItem.getType().equalsIgnoreCase("eUrl")) {

                // A non-empty rule type means a social action through openSocialShare; otherwise
                // the value opens as an external URL. The rule type must be non-null here.
                if (!actionItem.getRule_type().isEmpty()) {
                    openSocialShare(actionItem.getValue(), actionItem.getRule_type(), context);
                } else {
                    openExternalUrl(actionItem.getValue(), context);
                }
            } else if (actionItem.getType().equals("url")) {

                // A non-empty value is parsed with URI.create, which throws
                // IllegalArgumentException on a malformed string; that exception ends in the catch
                // below. Because fromActivity is "Home", openUri neither finishes the activity nor
                // reopens home for an unknown platform. A null or empty value opens home instead.
                if (actionItem.getValue() != null && !actionItem.getValue().isEmpty()) {
                    URI uri = URI.create(actionItem.getValue());
                    openUri(uri, context, currentActivity, "Home", actionItem.getName());
                } else {
                    openHome(context, false);

                }
            } else if (actionItem.getType().equals("shareapp")) {
                // The message carries the app's store listing link, built from PACKAGE_NAME. A
                // second link is added only when IOS_APP_ID is non-empty. The chooser lets the
                // user pick any app that accepts plain text.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                String shareBody;
                if (!AppConfig.IOS_APP_ID.isEmpty())
                    shareBody = "Hey! Check out this app, " + AppConfig.APP_NAME + " . You can download it from here \n Play Store: https://play.google.com/store/apps/details?id=" + AppConfig.PACKAGE_NAME + "\n App Store: https://itunes.apple.com/app/id" + AppConfig.IOS_APP_ID;
                else
                    shareBody = "Hey! Check out this app, " + AppConfig.APP_NAME + " . You can download it from here \n Play Store: https://play.google.com/store/apps/details?id=" + AppConfig.PACKAGE_NAME;

                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Inviting you to use" + AppConfig.APP_NAME);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                context.startActivity(Intent.createChooser(sharingIntent, "Share via"));

            } else if (actionItem.getType().equals("share_link")) {
                // The item's value is shared unchanged, with the same subject as shareapp.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = actionItem.getValue();
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Inviting you to use" + AppConfig.APP_NAME);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
            } else if (actionItem.getType().equals("page")) {

                // Page names are compared ignoring case, and several aliases share a screen, so
                // "Contact Us", "contact" and "contactus" all open ContactActivityKt. A value that
                // matches no alias, for example "faq", opens DynamicActivity with page "faq".
                // Branches that return start nothing here.
                final Intent intent;
                if (actionItem.getValue().equalsIgnoreCase("cart")) {
                    intent = new Intent(context, CartActivity.class);
                    intent.putExtra("source", source);
                } else if (actionItem.getValue().equalsIgnoreCase("wishlist")) {
                    intent = new Intent(context, WishlistActivity.class);
                    intent.putExtra("source", source);
                } else if (actionItem.getValue().equalsIgnoreCase("multi_language") && FeatureFlags.multiLanguageEnabled) {
                    // Nothing happens here for multi_language; handleActionWithCallback opens the
                    // selector for the same value and flag. With the flags off, multi_language and
                    // multi_currency fall through to DynamicActivity as page names.
                    return;

                } else if (actionItem.getValue().equalsIgnoreCase("multi_currency") && FeatureFlags.multiCurrencyEnabled) {
                    // The picker takes the place of a launch, so this branch returns before
                    // startActivity.
                    MultiCurrencyHelper.showCurrencyPicker(context, currentActivity);
                    return;
                } else if (actionItem.getValue().equalsIgnoreCase("multiple_geos")) {
                    intent = new Intent(context, GeoLocationActivity.class);

                } else if (actionItem.getValue().equalsIgnoreCase("notifications") || actionItem.getValue().equalsIgnoreCase("notification")) {
                    intent = new Intent(context, NotificationActivity.class);
                    intent.putExtra("source", source);
                } else if (actionItem.getValue().equalsIgnoreCase("contact us") || actionItem.getValue().equalsIgnoreCase("contact") || actionItem.getValue().equalsIgnoreCase("contactus")) {
                    intent = new Intent(context, ContactActivityKt.class);
                    intent.putExtra("source", source);
                } else if (actionItem.getValue().equalsIgnoreCase("switch country") || actionItem.getValue().equalsIgnoreCase("switch_country")) {
                    // The current language model is never null, so the country list always gets a
                    // SupportedLanguage extra, though it may be an empty one.
                    final SupportedLanguage sl = getCurrentLanguageModel();
                    intent = new Intent(context, CountryListActivity.class);
                    intent.putExtra(FontConfig.OnBoarding.supportedLanguageKey(), sl);
                } else if (actionItem.getValue().equalsIgnoreCase("myaccount") || actionItem.getValue().equalsIgnoreCase("account")||actionItem.getValue().equalsIgnoreCase("my account")) {
                    // Account pages need a signed-in user; a guest is sent to login tagged with
                    // source "account".
                    if (UserSession.getCurrentUser() != null) {
                        intent = new Intent(context, MyAccountActivity.class);
                        intent.putExtra("source", source);
                    } else {
                        intent = new Intent(context, LoginActivityKt.class);
                        intent.putExtra("source", "account");
                    }

                } else if (actionItem.getValue().equalsIgnoreCase("myorders") || actionItem.getValue().equalsIgnoreCase("orders")) {
                    // Guests also go to login here, but without a source extra.
                    if (UserSession.getCurrentUser() != null) {
                        intent = new Intent(context, MyOrdersActivity.class);
                    } else {
                        intent = new Intent(context, LoginActivityKt.class);
                    }
                } else if (actionItem.getValue().equalsIgnoreCase("blog") || actionItem.getValue().equalsIgnoreCase("blogs")) {
                    intent = new Intent(context, BlogListActivity.class);

                } else if (actionItem.getValue().equalsIgnoreCase("about-page")) {
                    intent = new Intent(context, AboutActivityKt.class);
                } else {

                    intent = new Intent(context, DynamicActivity.class);
                    intent.putExtra("page", actionItem.getValue());
                    intent.putExtra("source", source);

                }
                context.startActivity(intent);
            } else if (actionItem.getType().equals("mail")) {
                // The value is used both as the recipient and as the subject line.
                sendEmail(context, actionItem.getValue(), actionItem.getValue());
            } else if (actionItem.getType().equals("rateus")) {

                // Opens the app's store listing for PACKAGE_NAME with ACTION_VIEW.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + AppConfig.PACKAGE_NAME)));
            } else if (actionItem.getType().equals("chat") && FeatureFlags.chatEnabled) {
                // Reached only when the chat flag is on. With the flag off, the chat type matches
                // no later branch and nothing happens.
                ChatHelper.openChat(context, currentActivity);

            } else if (actionItem.getType().equals("blog_article")) {

                // setFlags makes NEW_TASK the only flag. The value goes out as the article handle
                // and the item's blog handle as "blog", the same keys openShopifyLink uses for
                // blog article links.
                Intent blogIntent = new Intent(context, BlogListActivity.class);
                blogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                blogIntent.putExtra("article_handle", actionItem.getValue());
                blogIntent.putExtra("blog", actionItem.getBlog_handle());
                context.startActivity(blogIntent);
            } else if (actionItem.getType().equals("reward")&&FeatureFlags.loyaltyRewardEnabled) {
                // Rewards need a signed-in user. With both growave flags on, the dedicated rewards
                // activity opens; otherwise RewardsHelper handles it. A guest goes to login with
                // source "reward".
                if (UserSession.getCurrentUser() != null) {
                    if (actionItem.getType().equals("reward") && FeatureFlags.growaveEnabled && FeatureFlags.growaveRewardsEnabled) {
                        Intent rewardIntent = new Intent(context, GrowaveRewardsActivityKt.class);
                        context.startActivity(rewardIntent);
                    } else {
                        RewardsHelper.openRewards(context);
                    }

                } else {

                    Intent mainIntent = new Intent(context, LoginActivityKt.class);
                    mainIntent.putExtra("source", "reward");
                    context.startActivity(mainIntent);

                }


            } else if (actionItem.getType().equals("replayLivevideo")) {

                // The replay details travel only through these static fields and not as intent
                // extras, so they must be assigned before startActivity. They keep their values
                // until the next replay action overwrites them.
                ReplayLiveVideoFragment.videoValue = actionItem.getValue();
                ReplayLiveVideoFragment.viewerCount = actionItem.getViewerCount();
                ReplayLiveVideoFragment.liveVideoName = actionItem.getLiveVideoName();

                Intent replyLiveIntent = new Intent(context, ReplayLiveVideoActivity.class);
                context.startActivity(replyLiveIntent);
            } else if (actionItem.getType().equals("phone")) {
                // callPhone has no try of its own, so a missing dialer is caught and reported by
                // this method's catch.
                callPhone(context, actionItem.getValue());
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();
        }
    }

    /**
     * Companion to openDeepLink for actions that need a fragment callback. It acts only on a
     * multi_language value while FeatureFlags.multiLanguageEnabled is on, and passes the fragment
     * to the language selector. Every other value is ignored, so callers still need openDeepLink
     * for those. The value must be non-null.
     */
    public static void handleActionWithCallback(Activity currentActivity, Context context, ActionItem actionItem, String source, SuperFragment fragment) {
        if (actionItem.getValue().equalsIgnoreCase("multi_language") && FeatureFlags.multiLanguageEnabled) {
            StringUtils.showLanguageSelector(context, currentActivity, fragment);

        }
    }

    /**
     * Opens a link for the second store platform. A link is store-owned when its authority and
     * STORE_URL contain one another, ignoring case. For such a link, the last path segment becomes
     * the handle and the raw query becomes the rootValue for SearchResultsActivity. Any other host
     * opens in the in-app browser. A null authority throws and is reported.
     */
    public static void openKartRocketLink(URI uri, String screenName, Context context, String source) {
        try {
            String author = uri.getAuthority();
            // Containment is checked both ways, so either string may be the longer one; a
            // STORE_URL with a scheme still contains the bare authority of its own links.
            if (AppConfig.STORE_URL.toLowerCase().contains(author.toLowerCase()) || author.toLowerCase().contains(AppConfig.STORE_URL.toLowerCase())) {
                String path = uri.getPath();
                // For "/collections/shoes" the split gives "", "collections", "shoes", so the
                // handle is "shoes". "/" splits to an empty array and "" to a single empty
                // element, so both land on openHome with clearing.
                String vals[] = path.split("/");
                if (vals.length > 1) {
                    String handle = vals[vals.length - 1];

                    Intent intent = new Intent(context, SearchResultsActivity.class);
                    intent.putExtra("handle", handle);
                    intent.putExtra("toolbarTitle", screenName);
                    // The query goes through unparsed and is null when the link has none.
                    intent.putExtra("rootValue", uri.getQuery());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Intent intent1 = intent;

                    context.startActivity(intent1);
                } else {
                    openHome(context, true);
                }
            } else {
                openInBrowser(uri, screenName, context, source);
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);

            e.printStackTrace();
        }
    }

    /**
     * Main parser for store web links. It first makes relative store links absolute and decides by
     * host whether the link belongs to the store. It then maps the path to a screen by testing
     * substrings in a fixed order, and finally lets the access check decide whether the chosen
     * intent starts. Because "/products/" is tested before "/collections/",
     * "/collections/sale/products/hat" opens product "hat". For the same reason
     * "/collections/vendors" has to be tested before the general collections case.
     */
    private static void openShopifyLink(URI url, String screenName, Context context, String fromActivity, Activity activity) {
        try {
            final Intent intent;
            try {
                // Only paths with no host and no scheme that mention collections or products are
                // prefixed, so "/products/shirt" becomes STORE_URL followed by "/products/shirt".
                // Other relative links keep a null host and are treated as external below.
                if (url.getHost() == null && url.getScheme() == null && url.toString().startsWith("/") && (url.toString().contains("collections") || url.toString().contains("products"))) {
                    url = new URI(AppConfig.STORE_URL + url.toString());
                }
            } catch (Exception e) {
                MyApplicationKt.reportException(e,false);
                e.printStackTrace();
            }
            String path = url.getPath();
            boolean isShopifyLink = false;
            if (AppConfig.STORE_URL != null && url.getHost() != null) {
                isShopifyLink = AppConfig.STORE_URL.replace("www.", "").contains(url.getHost().replace("www.", ""));

            }
            // External links open in the in-app browser at once, skipping both the Splash flags
            // and the access check.
            if (!isShopifyLink) {
                Intent browserIntent = new Intent(context, BrowserActivity.class);
                try {
                    browserIntent.putExtra("url", url.toURL().toString());
                    browserIntent.putExtra("screenName", screenName);
                } catch (Exception e) {
                    MyApplicationKt.reportException(e,false);

                    e.printStackTrace();
                }

                context.startActivity(browserIntent);
                return;
            }
            path = path.replaceAll("/://open", "");
            if (path.contains("/products/")) {
                String handle = "";
                try {
                    // Everything after "products/" is the handle, so "/products/red-shirt" gives
                    // "red-shirt" and "/products/a/b" gives "a/b". A bare "/products/" has nothing
                    // after the marker, so the split fails, the handle stays empty, and the
                    // product page still opens with it.
                    handle = path.split("products/")[1];
                } catch (Exception e) {
                    MyApplicationKt.reportException(e,false);

                    e.printStackTrace();
                }
                intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("product_handle", handle);
                intent.putExtra("toolbarTitle", screenName);

            } else if (path.contains("/collections/vendors")) {
                // The vendor is the q parameter, cut at "&", with "+" turned into spaces. For
                // "q=Acme+Co&sort=x" the first split gives "" and "Acme+Co&sort=x", the second
                // gives "Acme+Co" and "sort=x", and the result is "Acme Co". Without a q value the
                // intent stays null and nothing opens.
                String vendor = "";
                if (url.getQuery() != null) {
                    String[] queryPart = url.getQuery().split("q=");
                    if (queryPart.length > 1) {
                        if (queryPart[1].contains("&")) {
                            queryPart = queryPart[1].split("&");
                            queryPart[1] = queryPart[0];
                        }
                        if (queryPart[1].contains("+")) {
                            queryPart[1] = queryPart[1].replace("+", " ");
                        }
                        vendor = queryPart[1];
                    }
                }
                if (vendor.length() > 0) {
                    intent = new Intent(context, SearchResultsActivity.class);
                    intent.putExtra("vendor", vendor);
                    intent.putExtra("toolbarTitle", vendor);
                } else {
                    intent = null;
                }
            } else if (path.contains("/collections/")) {
                // With a q parameter, the handle is its value with "+" as spaces, without any cut
                // at "&". With a query but no q, or with no query at all, the handle is the text
                // after "collections/". So "/collections/shoes?page=2" gives "shoes", while
                // "/collections/" with no query leaves it empty and the link opens in the browser.
                String collectionHandle = "";
                if (url.getQuery() != null) {
                    String[] queryPart = url.getQuery().split("q=");
                    if (queryPart.length > 1) {
                        if (queryPart[1].contains("+")) {
                            queryPart[1] = queryPart[1].replace("+", " ");
                        }
                    } else {
                        queryPart = path.split("collections/");
                    }
                    collectionHandle = queryPart[1];

                } else {
                    String[] paths = path.split("collections/");
                    if (paths.length > 1) {

                        collectionHandle = paths[1];
                    }
                }
                if (collectionHandle.length() == 0) {
                    intent = new Intent(context, BrowserActivity.class);
                    try {
                        intent.putExtra("url", url.toURL().toString());
                        intent.putExtra("screenName", screenName);
                        intent.putExtra("toolbarTitle", screenName);
                    } catch (Exception e) {
                        MyApplicationKt.reportException(e,false);

                        e.printStackTrace();
                    }
                } else {
                    intent = new Intent(context, SearchResultsActivity.class);
                    // Splash launches get no toolbar title, as in the blog branch.
                    if (!fromActivity.equals("Splash"))
                        intent.putExtra("toolbarTitle", screenName);
                    intent.putExtra("handle", collectionHandle);
                    intent.putExtra("rootValue", url.getQuery());

                    // The caller's class name is sent only when the flag is on. A null activity
                    // throws here, and the error is reported without stopping the launch.
                    if (FeatureFlags.homeIconInSearchResultsPagesEnabled) {
                        try {
                            intent.putExtra("sourceClassName", activity.getClass().getSimpleName());
                        } catch (Exception e) {
                            MyApplicationKt.reportException(e, true);

                        }
                    }

                }
            } else if (path.contains("/blogs/") && FeatureFlags.blogEnabled) {
                // Reached only with blogEnabled. With the flag off, blog paths fall through to the
                // later checks, where a path containing none of the page words opens in the
                // browser. "/blogs/news/launch" gives blog "news" and article "launch", while
                // "/blogs/news" sends only "news", under "blog_handle".
                intent = new Intent(context, BlogListActivity.class);
                String blogPath = path.split("/blogs/")[1];
                String[] blogPaths = blogPath.split("/");
                if (blogPaths.length > 1) {
                    intent.putExtra("article_handle", blogPaths[1]);
                    intent.putExtra("blog", blogPaths[0]);
                } else {
                    intent.putExtra("blog_handle", blogPath);
                }
                if (!fromActivity.equals("Splash"))
                    intent.putExtra("toolbarTitle", screenName);
            } else if (path.contains("/pages/")) {
                // Unlike the other browser branches, toURL here has no inner try, so a failure
                // ends in the outer catch and nothing opens.
                intent = new Intent(context, BrowserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", url.toURL().toString());
                intent.putExtra("screenName", screenName);

            } else if (path.contains("/search")) {

                // The keyword comes from the q parameter, parsed the same way as the vendor above,
                // and also becomes the toolbar title. No query, or no q value, starts nothing.
                if (url.getQuery() != null) {
                    String[] queryPart = url.getQuery().split("q=");
                    String keyword = "";
                    if (queryPart.length > 1) {
                        if (queryPart[1].contains("&")) {
                            queryPart = queryPart[1].split("&");
                            queryPart[1] = queryPart[0];
                        }
                        if (queryPart[1].contains("+")) {
                            queryPart[1] = queryPart[1].replace("+", " ");
                        }
                        keyword = queryPart[1];
                    }
                    if (keyword.length() > 0) {
                        intent = new Intent(context, SearchResultsActivity.class);
                        intent.putExtra("keyword", keyword);
                        intent.putExtra("toolbarTitle", keyword);
                    } else {
                        intent = null;
                    }
                } else {
                    intent = null;
                }
            } else if ((path.contains("about") || path.contains("contact") || path.contains("cart") || path.contains("wishlist"))) {

                // These words match anywhere in the path, so "/cart" and "/about-us" both land
                // here. The path is looked up in FeatureFlags.deepLinkMappings by exact equality,
                // and the first match is rerun through openDeepLink with source "Splash". The
                // intent stays null, so nothing else starts and no access check runs. Without a
                // match the link does nothing.
                List<ActionItem> deepLinks = FeatureFlags.deepLinkMappings;

                if (deepLinks != null) {
                    for (ActionItem deepLink : deepLinks) {
                        if (deepLink.getPath().equals(path)) {
                            NavigationUtils.openDeepLink(activity, context, deepLink, "Splash");
                            break;
                        }
                    }
                }
                intent = null;

            } else if (path.length() > 1) {
                // Any other store path longer than "/" opens in the in-app browser.
                intent = new Intent(context, BrowserActivity.class);
                try {
                    intent.putExtra("url", url.toURL().toString());
                    intent.putExtra("screenName", screenName);
                } catch (Exception e) {
                    MyApplicationKt.reportException(e,false);

                    e.printStackTrace();
                }

            } else {
                // Only a root or empty path reaches here. When the loyalty flag is on, a root link
                // whose query contains either reward marker opens rewards and returns before the
                // access check. Every other root link opens home.
                try {
                    if (path.equals("/") && url.getQuery() != null && (url.getQuery().contains("st_intent") || url.getQuery().contains("smile-")) && FeatureFlags.loyaltyRewardEnabled) {
                        RewardsHelper.openRewards(context);

                        return;
                    }
                } catch (Exception e) {
                    MyApplicationKt.reportException(e,false);

                    e.printStackTrace();
                }
                intent = new Intent(context, HomeActivity.class);
            }

            // A launch from splash starts a fresh, cleared task, so the splash screen is not left
            // underneath.
            if (fromActivity.equals("Splash") && intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }


            // The access check uses the parsed path, not the full URL. Results are tested in this
            // order: a tracked result calls logRouteAccess with the URL, path and title and does
            // not start the intent; allowed, or restricted with an override, starts it. Anything
            // that is none of the three sends the user to login with an empty source.
            if (intent != null) {
                ListPreferences listPreferences = new ListPreferences();
                AccessResult accessResult = listPreferences.checkAccess(context, path);
                if (accessResult.isTracked()) {
                    listPreferences.logRouteAccess(context, fromActivity, url.toString(), path, screenName, accessResult.getRouteId(), "");
                } else if (accessResult.isAllowed()) {
                    context.startActivity(intent);
                } else if (accessResult.isRestricted()) {
                    if (accessResult.hasOverride()) {
                        context.startActivity(intent);
                    } else {
                        // Product pages show the denied text themselves; other routes only get a toast
                        if (path.contains("/products/")) {
                            intent.putExtra("access_denied_text", accessResult.getDeniedText());
                            context.startActivity(intent);
                        } else {
                            showToast(accessResult.getDeniedText(), context);
                        }
                    }
                } else {
                    Intent mainIntent = new Intent(context, LoginActivityKt.class);
                    mainIntent.putExtra("source", "");
                    context.startActivity(mainIntent);
                }
            }

        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();
        }
    }

    /**
     * Finishes a completed checkout. It empties the local cart, logs each item of the current
     * order and flushes those logs, then records the placed order. After that it clears the stored
     * checkout id and coupon flag, closes the activity and opens home. activity must be non-null,
     * because both the database helper and finish use it. Exceptions here are only printed, not
     * reported.
     */
    private static void resetAfterCheckout(Context context, Activity activity) {
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(activity);
            CartHelper.clearCart(dbHelper);
            for (Product mProduct : FeatureFlags.getCurrentOrder().orderedItems) {
                CartEventLogger.logOrderedItem(mProduct);

            }
            CartEventLogger.flush(context);
            Analytics.trackOrderPlaced(FeatureFlags.getCurrentOrder(), activity);

            PreferenceStore.INSTANCE.put("CHECKOUT_ID","");
            PreferenceStore.INSTANCE.put("COUPON_APPLIED",false);
            activity.finish();
            Intent hIntent = new Intent(activity,HomeActivity.class);
            // CLEAR_TOP closes any screens above an existing home screen in the task, so home ends
            // up on top after checkout.
            hIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(hIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an ActionItem from the map's "name", "type" and "value" keys and routes it through
     * openDeepLink with source "InApp". A null map does nothing. Missing keys leave null fields; a
     * missing type makes openDeepLink throw on its first comparison, which openDeepLink catches
     * and reports.
     */
    public static void openFromMap(Context context, Activity currentActivity, HashMap<String, String> actionMap) {
        if (actionMap != null) {
            try {
                ActionItem actionItem = new ActionItem();
                actionItem.setName(actionMap.get("name"));
                actionItem.setType(actionMap.get("type"));
                actionItem.setValue(actionMap.get("value"));
                openDeepLink(currentActivity, context, actionItem, "InApp");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a two-button dialog with the given message: OK opens the URL with ACTION_VIEW, and
     * Cancel only dismisses. The context both builds the dialog and starts the link, so it has to
     * be one that can show windows, such as an activity.
     */
    public static void showOpenLinkDialog(Context context, String msg, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = builder.create();
        alertDialog.setMessage(msg);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok_button_title), (dialog, which) -> {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel_button_title), (dialog, which) -> alertDialog.dismiss());
        alertDialog.show();

    }

    /**
     * ACTION_VIEW with a tel: URI opens the dialer with the number filled in rather than placing
     * the call. There is no try here, so a device without a dialer throws
     * ActivityNotFoundException to the caller.
     */
    public static void callPhone(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("tel:" + phone));
        context.startActivity(intent);
    }

    /**
     * Opens a URL outside the app. Links containing the short-link prefix checked below try two
     * target packages in order; each is checked with resolveActivity and falls back to a plain
     * view intent. With neither package installed, a dialog asks the user before opening the link.
     * All other URLs log a follow or visit event chosen by substring and then open with
     * ACTION_VIEW.
     */
    public static void openExternalUrl(String url, Context context) {
        try {
            if (url.contains("https://m.me")) {
                if (StoreUiHelper.isAppInstalled(context, "com.facebook.orca")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setPackage("com.facebook.orca");
                    PackageManager packageManager = context.getPackageManager();
                    if (intent.resolveActivity(packageManager) != null) {
                        context.startActivity(intent);
                    } else {

                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }

                } else if (StoreUiHelper.isAppInstalled(context, "com.facebook.mlite")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setPackage("com.facebook.mlite");
                    PackageManager packageManager = context.getPackageManager();
                    if (intent.resolveActivity(packageManager) != null) {
                        context.startActivity(intent);
                    } else {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }

                } else {
                    showOpenLinkDialog(context, context.getString(R.string.str_install_fb_msg), url);
                }
                return;
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();
            // A failure in the short-link handling ends the call, so no event is logged and no
            // second launch is tried.
            return;
        }
        try {
            // Only the first matching word counts, so a URL that names two sites logs one event.
            if (url.contains("facebook")) {
                EventTracker.logEvent("facebook_page_visit");
            } else if (url.contains("instagram")) {
                EventTracker.logEvent("instagram_follow");
            } else if (url.contains("twitter")) {
                EventTracker.logEvent("twitter_follow");
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();
        }
        try {
            // Kept in its own try so that a failure in event logging above does not stop the link
            // from opening.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();


        }
    }

    /**
     * Maps a rule name to one action: a plain view of the URL, a share into one of two app
     * packages, or nothing for any other rule. The rule is then logged as the event name, for
     * unknown rules too, but not when the launch threw.
     */
    private static void openSocialShare(String url, String rule, Context context) {
        try {
            if (rule.equals("facebook_page_visit")) {

                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if (rule.equals("facebook_share")) {

                shareToPackage("com.facebook.katana", context, url, rule);
            } else if (rule.equals("share_to_twitter")) {
                // The empty rule stops shareToPackage from switching to its fallback package for
                // this target.
                shareToPackage("com.twitter.android", context, url, "");
            }
            EventTracker.logEvent(rule);
        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();
        }
    }

    /**
     * Opens a chooser for a plain-text mail to one recipient, with the given subject and an empty
     * body. A failure to start it is reported.
     */
    public static void sendEmail(Context context, String emailId, String emailSubject) {
        try {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
            email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            email.putExtra(Intent.EXTRA_TEXT, "");
            context.startActivity(Intent.createChooser(email, "Send mail..."));

        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();
        }
    }

    /**
     * A size chart image string longer than two characters is shown directly. Otherwise the chart
     * URL is built from BASE_API_URL, APP_ID and the product id, so an empty string, for example,
     * leads to the API URL. A null image string throws and is reported.
     */
    public static void openSizeChart(Context context, Product product) {
        try {
            if (product.getSizechartImage().length() > 2) {
                Intent previewIntent = new Intent(context, SizeChartActivity.class);
                previewIntent.putExtra("sizeChartUrl", product.getSizechartImage());
                context.startActivity(previewIntent);
            } else {

                Intent previewIntent = new Intent(context, SizeChartActivity.class);
                previewIntent.putExtra("sizeChartUrl", AppConfig.BASE_API_URL + "/v0.7/sizechart?appid=" + AppConfig.APP_ID + "&productid=" + product.getProductID());
                context.startActivity(previewIntent);
            }

        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK clears the current task and leaves home as its only screen, so back
     * leaves the app.
     */
    public static void openHome(Context context, Boolean shouldClear) {
        Intent home = new Intent(context, HomeActivity.class);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (shouldClear)
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(home);
    }

    /**
     * Routes through openDeepLink's page branch, so the sign-in check for account pages applies
     * here too. The source is empty: signed-in users reach MyAccountActivity with source "", and
     * guests go to login with source "account".
     */
    public static void openMyAccount(Activity currentActivity, Context context) {
        try {
            ActionItem actionItem = new ActionItem();
            actionItem.setName("My Account");
            actionItem.setType("page");
            actionItem.setValue("account");
            openDeepLink(currentActivity, context, actionItem, "");
        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();
        }
    }

    /**
     * Access is checked against lockedRouteAll rather than a product route. As in
     * openShopifyLink, a tracked result only opens the lock screen. A restricted
     * page without override still opens, carrying the denied text; any other result opens login.
     */
    public static void openProductDetails(Context context, String productId, String source) {

        try {

            // Built before the access check so that each branch that opens the product page sends
            // the same product id and source.
            Intent productDetails = new Intent(context, ProductDetailsActivity.class);
            productDetails.putExtra("productID", productId);
            productDetails.putExtra("source", source);

            ListPreferences listPreferences = new ListPreferences();
            AccessResult accessResult = listPreferences.checkAccess(context, FeatureFlags.lockedRouteAll);
            if (accessResult.isTracked()) {
                listPreferences.logRouteAccess(context, source, "", FeatureFlags.lockedRouteProductPage, "", accessResult.getRouteId(), productId);
            } else if (accessResult.isAllowed()) {
                context.startActivity(productDetails);
            } else if (accessResult.isRestricted()) {
                if (accessResult.hasOverride()) {
                    context.startActivity(productDetails);
                } else {
                    productDetails.putExtra("access_denied_text", accessResult.getDeniedText());
                    context.startActivity(productDetails);
                }
            } else {
                Intent mainIntent = new Intent(context, LoginActivityKt.class);
                mainIntent.putExtra("source", "");
                context.startActivity(mainIntent);
            }

        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();
        }
    }

    /**
     * Picks one of three registration flows. URL_BASED_REGISTRATION_ENABLED opens
     * CUSTOM_REGISTRATION_URL in the in-app browser. Otherwise customRegistrationUrlEnabled opens
     * HtmlKtActivity, with the url from customRegistration when it has one, and failing both the
     * native screen opens with guestcheckout and source. shouldClear and guestcheckout affect only
     * the native screen. A malformed registration URL throws URISyntaxException, which is
     * reported.
     */
    public static void openRegistration(Context context, Boolean shouldClear, Boolean guestcheckout, String source) {
        try {

            if (AppConfig.URL_BASED_REGISTRATION_ENABLED) {
                URI uri = new URI(AppConfig.CUSTOM_REGISTRATION_URL);
                openInBrowser(uri, "", context, source);
            } else {
                Intent intent;
                if (FeatureFlags.customRegistrationUrlEnabled) {
                    intent = new Intent(context, HtmlKtActivity.class);
                    if (FeatureFlags.customRegistration.has("url")) {
                        intent.putExtra("urlLink", FeatureFlags.customRegistration.optString("url"));
                    }
                    intent.putExtra("isFromLogin", true);
                } else {
                    intent = new Intent(context, RegisterActivityKt.class);
                    if (shouldClear)
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("guestcheckout", guestcheckout);
                    intent.putExtra("source", source);
                }
                context.startActivity(intent);
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();


        }

    }

    /**
     * Builds the same intent as openInBrowser: a new task carrying the url, title and source. This
     * version is public for callers outside the class.
     */
    public static void openBrowser(URI uri, String screenName, Context context, String source) {

        try {
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", uri.toString());
            intent.putExtra("screenName", screenName);
            intent.putExtra("source", source);
            context.startActivity(intent);
        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();
        }

    }

    /**
     * Private browser launcher used by the routing methods here; errors are reported instead of
     * being thrown back to them.
     */
    private static void openInBrowser(URI uri, String screenName, Context context, String source) {
        try {
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", uri.toString());
            intent.putExtra("screenName", screenName);
            intent.putExtra("source", source);
            context.startActivity(intent);
        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();
        }
    }

    /**
     * Wraps StoreUiHelper.showToast so that a failure while showing the denied text is reported
     * rather than escaping the access check.
     */
    private static void showToast(String message, Context context) {
        try {
            StoreUiHelper.showToast(context, message);
        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();

        }
    }

    /**
     * Fetches shipping rates for the current order's checkout id and, on success, stores the
     * returned checkout id and finishes the checkout. The success work is posted to the main
     * looper, so the cart reset, activity finish and home launch run on the UI thread whatever
     * thread the callback uses. onError does nothing, so on failure the user stays on the current
     * screen and the cart is kept.
     */
    public static void refreshCheckout(Context context, Activity activity) {
        try {
            ShippingRateRepository.INSTANCE.fetchShippingRates(FeatureFlags.getCurrentOrder().checkoutID, new ApiCallback<String>() {
                @Override
                public void onSuccess(String checkoutId) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        ApiClient.setCheckoutId(checkoutId);
                        resetAfterCheckout(context, activity);
                    });

                }

                @Override
                public void onError(String error) {
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Builds the store's home screen from the "home" page config parsed in onCreate. The screen is
 * either a web page or a MainFragment. A web page shows in a BrowserFragment, or in an external
 * custom tab, after which the activity closes. Around that content it sets up the toolbar buttons,
 * the side drawer (filled from the "home-drawer" config), the floating chat button and an optional
 * bottom navigation bar. BottomNavLoader reads bottom bar items and icons on a worker thread, then
 * builds the menu on the main thread; each menu item id equals its list index, so tab selection
 * maps straight back into bottomBarItems. The lifecycle callbacks reapply the locale and pause,
 * resume or destroy the main fragment's web views. Picked or captured images go through
 * ImageSearcher into a search-results screen.
 */
package com.qualaro.robin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.clevertap.android.sdk.CleverTapAPI;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jetradarmobile.snowfall.SnowfallView;
import com.qualaro.robin.R;
import com.qualaro.widget.view.HomeWidget;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.robin.fragment.BrowserFragment;
import com.qualaro.robin.fragment.MainFragment;
import com.qualaro.robin.fragment.SuperFragment;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ProductParser2;
import com.qualaro.robin.kotlin.data.prefs.PrefsStore;
import com.qualaro.robin.kotlin.labels.SearchLabels;
import com.qualaro.robin.kotlin.session.DeviceIdProvider;
import com.qualaro.robin.kotlin.session.RatingPrompt;
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.bottomsheet.CartBottomSheet;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.SearchLayout;

import store.core.features.ChatWidget;
import app.data.api.ImageSearcher;
import model.ActionItem;
import app.core.model.AppConfig;
import store.core.model.BottomBarItem;
import app.core.model.FeatureFlags;
import model.Order;
import app.core.model.PageConfig;
import app.core.model.UserSession;

import io.sentry.Sentry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements RetryCallback so the no-internet dialog can rerun toolbar, drawer or rewards setup
 * through onRetry, and implements the in-app button listener so button taps in CleverTap messages
 * are routed through NavigationUtils.openFromMap.
 */
public class HomeActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback, InAppNotificationButtonListener {
    /**
     * Set in onCreate to the most recently created instance and passed to the cart-badge helper
     * from the bottom bar code.
     */
    public static Activity activeInstance;
    /**
     * Page handle of the last bottom tab chosen in onNavItemSelected; stays empty until the user
     * picks a tab.
     */
    public static String currentPageHandle = "";
    /**
     * Static, and assigned twice: in onCreate, then again in BottomNavLoader.onPostExecute before
     * the menu is built.
     */
    public static BottomNavigationView bottomNav;
    public static CartBottomSheet bottomSheet;
    /**
     * Mirrors the page config's bottom-bar setting; written in both branches of the bottom bar
     * block in onCreate.
     */
    public static boolean showBottomBar;
    /**
     * Index of the cart tab in the bottom menu, set by populateMenu when an item's handle matches
     * the cart handle; stays -1 when no tab is the cart.
     */
    public static int cartMenuIndex = -1;
    /**
     * Can be null when CleverTap returns no default instance, which is why onCreate checks it
     * before registering the listener.
     */
    public CleverTapAPI clevertapApi;
    /** The home page widget that MainFragment refreshes when the store data changes; null until one is shown. */
    public static HomeWidget homeWidget;
    /**
     * Only one of fab and customFab is meant to show: setupFloatingButton picks customFab when
     * ChatWidget.iconUrl is set, and fab otherwise.
     */
    FloatingActionButton fab;
    FloatingActionButton customFab;
    DrawerLayout drawerLayout;
    LinearLayout drawerContainer;
    DatabaseHelper dbHelper;
    /**
     * Home page config that nearly every setup step reads; onCreate starts it as an empty
     * PageConfig, which stays in place if parsing the "home" config throws.
     */
    PageConfig pageConfig;
    /**
     * Drawer page config parsed from "home-drawer" in setupDrawer; it is stored before the drawer
     * fragment is committed and is exposed through getDrawerPageConfig.
     */
    PageConfig drawerPageConfig;
    BrowserFragment browserFragment;
    SearchLayout searchLayout;
    MainFragment mainFragment;
    SnowfallView snowfallChristmas;
    SnowfallView snowfallValentine;
    FontTextView toolbarTitle;
    Toolbar toolbar;
    Context appContext;
    /**
     * True for 3000 ms after showExitPrompt; a back press inside that window finishes the
     * activity.
     */
    boolean backPressedOnce = false;
    /**
     * Set by populateMenu if any bottom item has an empty raw title; onPostExecute then hides all
     * bottom labels.
     */
    boolean hasEmptyTitle = false;
    /**
     * The "flags" object of the toolbar properties, set in setupToolbarActions; it stays null if
     * that step fails early, so onNavItemSelected checks it for null.
     */
    JSONObject toolbarFlags;
    /**
     * Parallel lists: the icon at index i belongs to the item at index i, and i is also the menu
     * item id, so both lists must always hold the same number of entries.
     */
    List<BottomBarItem> bottomBarItems = new ArrayList<>();
    List<Drawable> bottomBarIcons = new ArrayList<>();
    LinearLayout bottomLayout;
    View bottomShadow;
    private ImageSearcher imageSearcher;
    /**
     * Matched in onActivityResult to route a gallery image pick into the image search path.
     */
    private int galleryRequestCode = 1;

    /**
     * Builds an ActionItem from the page's fab JSON ("name", "type", "value") and opens it as a
     * deep link tagged "Floating Button". A missing key throws a JSONException, which is caught,
     * so the tap does nothing.
     */
    private void onChatFabClicked(View view) {
        try {
            ActionItem item = new ActionItem();
            item.setName(pageConfig.getFabJSON().getString("name"));
            item.setType(pageConfig.getFabJSON().getString("type"));
            item.setValue(pageConfig.getFabJSON().getString("value"));
            NavigationUtils.openDeepLink(this, HomeActivity.this, item, "Floating Button");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Navigation icon click target set in setupDrawer.
     */
    private void openDrawer(View view) {
        drawerLayout.openDrawer(drawerContainer);
    }

    /**
     * Only creates a fresh ImageSearcher bound to this activity; onActivityResult and
     * onRequestPermissionsResult use imageSearcher and need this to have run first.
     */
    private void onImageSearchClicked(View view) {
        initImageSearcher();
    }

    private void openSearch(View view) {
        Intent intent = new Intent(HomeActivity.this, SearchActivity.class);
        startActivity(intent);
    }

    /**
     * Posted 200 ms after the custom tab launch in onCreate, so the home activity leaves the back
     * stack once the tab is open.
     */
    private void closeActivity() {
        finish();
    }

    /**
     * Runs the order check once; onCreate calls it through runOnUiThread.
     */
    private void scheduleOrderCheck() {
        checkOrderStatus();
    }

    /**
     * Refreshes the cart badge; onResume calls it only when a user is signed in.
     */
    private void refreshUserData() {
        com.qualaro.robin.helper.cart.CartBadgeUpdater.updateBadge(this);
    }

    /**
     * Toolbar wishlist handler: when the toolbar data holds a "wishlist" action object it opens
     * that as a deep link, otherwise it opens WishlistActivity. Any JSON failure is caught and
     * printed.
     */
    private void onWishlistClicked(JSONObject parms, final Activity activity, final Context context, View view) {
        try {
            if (parms.has("wishlist")) {
                ActionItem action = new ActionItem(parms.getJSONObject("wishlist"));
                NavigationUtils.openDeepLink(activity, context, action, "toolbar");
            } else {
                Intent intent = new Intent(context, com.qualaro.robin.activity.WishlistActivity.class);
                startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Toolbar cart handler: a "cart" action object in the toolbar data takes priority as a deep
     * link, otherwise CartActivity is started. JSON errors are swallowed.
     */
    private void onCartClicked(JSONObject parms, final Activity activity, final Context context, View view) {
        try {
            if (parms.has("cart")) {
                ActionItem action = new ActionItem(parms.getJSONObject("cart"));
                NavigationUtils.openDeepLink(activity, context, action, "toolbar");
            } else {
                Intent intent = new Intent(context, CartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Toolbar search handler with the same rule: a "search" action in the toolbar data wins,
     * otherwise SearchActivity opens.
     */
    private void onSearchButtonClicked(JSONObject parms, final Activity activity, final Context context, View view) {
        try {
            if (parms.has("search")) {
                ActionItem action = new ActionItem(parms.getJSONObject("search"));
                NavigationUtils.openDeepLink(activity, context, action, "toolbar");
            } else {
                Intent intent = new Intent(context, SearchActivity.class);
                startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Puts the menu icon on the toolbar, tinted with the toolbar content color when one is set,
     * and wires it to open the drawer. It then sizes the drawer and fills it with a SuperFragment
     * marked by a "drawer" argument. Any exception, such as an unparsable color string or a null
     * navigation icon, skips every later step, including the fragment commit.
     */
    private void setupDrawer() {
        try {
            toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_menu_white));
            if (AppConfig.TOOLBAR_CONTENT_COLOR != null && !AppConfig.TOOLBAR_CONTENT_COLOR.isEmpty()) {
                toolbar.getNavigationIcon().setColorFilter(new PorterDuffColorFilter(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR), PorterDuff.Mode.SRC_IN));
            }

            toolbar.setNavigationOnClickListener(this::openDrawer);
            drawerLayout.setDrawerShadow(R.mipmap.drawer_left_shadow, GravityCompat.START);
            resizeDrawer(HomeActivity.this, drawerContainer);

            drawerLayout.setDrawerShadow(R.mipmap.drawer_left_shadow, GravityCompat.START);
            // The drawer config is stored before the drawer fragment is committed.
            setDrawerPageConfig(ProductParser2.parsePageConfig("home-drawer"));
            Bundle args = new Bundle();
            args.putBoolean("drawer", true);
            SuperFragment drawerSuperFragment = new SuperFragment();
            // fromCheckout is set to true on the drawer fragment before it is committed.
            drawerSuperFragment.fromCheckout = true;
            drawerSuperFragment.setArguments(args);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.drawer_linearlayout, drawerSuperFragment, null);
            fragmentTransaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Used when the page is a legacy web view, or when none of the browser packages checked in
     * onCreate is installed. It shows the page URL in an in-app BrowserFragment and recolors the
     * status bar.
     */
    private void loadBrowserFragment() {
        try {
            browserFragment = BrowserFragment.newInstance(pageConfig.getWebUrl(), pageConfig.isDeeplinkEnabled(), true);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.browser_fragment, browserFragment);
            fragmentTransaction.commit();
            if (AppConfig.SYSTEM_BAR_COLOR != null && !AppConfig.SYSTEM_BAR_COLOR.isEmpty())
                StoreUiHelper.setStatusBarColor(this, Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the "press back to exit" toast and opens a 3000 ms window: the posted runnable clears
     * backPressedOnce, so a second back press only finishes the activity if it lands inside that
     * window.
     */
    private void showExitPrompt() {
        StoreUiHelper.showToast(this, getResources().getString(R.string.press_back_to_exit_message));
        backPressedOnce = true;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                backPressedOnce = false;
            }
        }, 3000);
    }

    /**
     * Drawer width is the screen width minus a fixed 120 dp gap, floored at 170 dp on tablets or
     * 200 dp on phones. For example, if dpToPx(120) gives 360 px on a 1080 px wide screen, the
     * width is 720 px; on a 720 px screen where the 200 dp minimum is 600 px, 360 is below it, so
     * the width becomes 600 px.
     */
    private void resizeDrawer(Context context, LinearLayout drawer) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int marginRight = StoreUiHelper.dpToPx(120);
        // Minimum drawer width in pixels
        int minWidth;
        if (StoreUiHelper.isTablet(context)) {
            minWidth = StoreUiHelper.dpToPx(170);
        } else {
            minWidth = StoreUiHelper.dpToPx(200);
        }

        // Calculate the available width after subtracting the fixed margin-right
        int availableWidth = screenWidth - marginRight;

        // Ensure drawer width is not below the minimum
        if (availableWidth < minWidth) {
            // If available width is less than the minimum, set drawer width to the minimum
            DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) drawer.getLayoutParams();
            layoutParams.width = minWidth;
            drawer.setLayoutParams(layoutParams);
            // Force the layout update after setting the width
            drawer.requestLayout();

        } else {

            // Otherwise set drawer width to available width
            DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) drawer.getLayoutParams();
            layoutParams.width = availableWidth;
            drawer.setLayoutParams(layoutParams);
            // Force the layout update after setting the width
            drawer.requestLayout();
        }
    }

    /**
     * Reads the "flags" and "data" objects from the page's toolbar properties. A missing key
     * throws, and the catch then skips all button setup below. Buttons are only ever made visible
     * here, never hidden, so a false or absent flag leaves the button as the layout defines it;
     * the search bar is the exception and is set either way.
     */
    private void setupToolbarActions(final Context context, final Activity activity) {

        // Looked up on the passed activity; it is the same view id as the toolbarTitle field, held
        // here as a local.
        FontTextView toolbarTitle = activity.findViewById(R.id.toolbar_title);
        ImageView titleImage = activity.findViewById(R.id.title_image);
        if (AppConfig.TOOLBAR_CONTENT_COLOR != null && !AppConfig.TOOLBAR_CONTENT_COLOR.isEmpty()) {
            toolbarTitle.setTextColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR));
        }
        JSONObject toolbarArr = pageConfig.getToolbarProperties();
        try {
            toolbarFlags = toolbarArr.getJSONObject("flags");
            JSONObject parms = toolbarArr.getJSONObject("data");
            // A non-empty "imageurl" swaps the text title for a loaded image; an empty or absent
            // one shows the page title as text.
            if (parms.has("imageurl")) {
                if (parms.getString("imageurl").length() > 0) {
                    toolbarTitle.setVisibility(View.GONE);
                    titleImage.setVisibility(View.VISIBLE);

                    ImageLoader.with(this).load(parms.getString("imageurl")).into(titleImage);
                } else {
                    toolbarTitle.setText(pageConfig.getPageTitle());
                    toolbarTitle.setVisibility(View.VISIBLE);
                    titleImage.setVisibility(View.GONE);
                }
            } else {
                toolbarTitle.setText(pageConfig.getPageTitle());
                toolbarTitle.setVisibility(View.VISIBLE);
                titleImage.setVisibility(View.GONE);
            }
            // With the account flag on, the account layout is shown. If the data also holds an
            // "account" action, that deep link opens when the account layout is tapped.
            if (toolbarFlags.has("account") && toolbarFlags.getBoolean("account")) {
                findViewById(R.id.myaccount_layout).setVisibility(View.VISIBLE);

                findViewById(R.id.myaccount_layout).setOnClickListener(v -> {
                try {
                    if (parms.has("account")) {
                        ActionItem action = new ActionItem(parms.getJSONObject("account"));
                        NavigationUtils.openDeepLink(activity, context, action, "toolbar");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                });
            }
            // A true cart flag wires the cart button to onCartClicked, passing the same data
            // object so a "cart" action can override the default screen.
            if (toolbarFlags.has("cart") && toolbarFlags.getBoolean("cart")) {
                ((ImageButton) findViewById(R.id.cartButton)).setOnClickListener(v -> onCartClicked(parms, activity, context, v));
                findViewById(R.id.cartButtonLayout).setVisibility(View.VISIBLE);
            }

            if (toolbarFlags.has("search") && toolbarFlags.getBoolean("search")) {
                ImageButton searchButton = ((ImageButton) findViewById(R.id.searchButton));
                searchButton.setOnClickListener(v -> onSearchButtonClicked(parms, activity, context, v));
                searchButton.setVisibility(View.VISIBLE);
            }

            if (toolbarFlags.has("wishlist") && toolbarFlags.getBoolean("wishlist")) {
                ImageButton wishlistButton = ((ImageButton) findViewById(R.id.wishlistButton));
                wishlistButton.setOnClickListener(v -> onWishlistClicked(parms, activity, context, v));
                wishlistButton.setVisibility(View.VISIBLE);
            }

            // The search bar shows only when the "searchbar" flag exists and is true, painted with
            // the toolbar color when one is set; in every other case it is hidden.
            if (toolbarFlags.has("searchbar")) {
                if (toolbarFlags.getBoolean("searchbar")) {
                    if (AppConfig.TOOLBAR_COLOR != null && !AppConfig.TOOLBAR_COLOR.isEmpty()) {
                        searchLayout.setBackgroundColor(Color.parseColor(AppConfig.TOOLBAR_COLOR));
                    }
                    searchLayout.setVisibility(View.VISIBLE);

                } else {
                    searchLayout.setVisibility(View.GONE);
                }
            } else {
                searchLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Calls WebView.onPause through reflection on the given view; any failure is printed and
     * ignored.
     */
    private void invokeWebViewOnPause(WebView webView) {
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When the splash screen's companion holds a stored URL, this loads it in a WebView that is
     * never attached to the layout, with caching off. It then empties the stored URL, so each
     * stored URL is loaded once. onCreate calls this only when postAffiliateProEnabled is set.
     */
    private void clearWebCache() {
        try {
            SplashActivityKt.Companion companion = SplashActivityKt.Companion;
            if (companion.getStoredUrl().length() > 0) {
                WebView postAffiliateWV = new WebView(HomeActivity.this);
                WebSettings webSettings = postAffiliateWV.getSettings();
                postAffiliateWV.getSettings();
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                postAffiliateWV.loadUrl(companion.getStoredUrl());
                companion.setStoredUrl("");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates a new searcher on every call, replacing any earlier one.
     */
    private void initImageSearcher() {
        imageSearcher = new ImageSearcher(this, this);
    }

    /**
     * Assigns the toolbar field and hides the toolbar when the page disables it. Otherwise it
     * installs the toolbar as the action bar, colors it and the status bar, builds the toolbar
     * buttons, runs the cart table check and sets the floating button look. setupFloatingButton
     * runs later in onCreate and may change the floating button visibility again.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.home_toolbar);
        if (!pageConfig.isToolbarEnabled()) {
            toolbar.setVisibility(View.GONE);
        } else {
            try {
                setSupportActionBar(toolbar);
                toolbar.setContentInsetStartWithNavigation(0);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setElevation(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (AppConfig.TOOLBAR_COLOR != null && !AppConfig.TOOLBAR_COLOR.isEmpty()) {
                toolbar.setBackgroundColor(Color.parseColor(AppConfig.TOOLBAR_COLOR));
            }
            if (AppConfig.SYSTEM_BAR_COLOR != null && !AppConfig.SYSTEM_BAR_COLOR.isEmpty())
                StoreUiHelper.setStatusBarColor(this, Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));
            StoreUiHelper.tintToolbarButtons(toolbar);
            setupToolbarActions(HomeActivity.this, HomeActivity.this);
            upgradeCartTable();
            try {
                // A chat icon URL means the custom button shows the circle-cropped remote image
                // and the plain fab is removed. Without one, the plain fab becomes INVISIBLE here,
                // not GONE, and setupFab may show it later.
                if (ChatWidget.iconUrl != null) {
                    customFab.setVisibility(View.VISIBLE);
                    fab.setVisibility(View.GONE);
                    Glide.with(this).load(ChatWidget.iconUrl).apply(RequestOptions.circleCropTransform()).centerCrop().into(customFab);
                } else {
                    customFab.setVisibility(View.GONE);
                    fab.setVisibility(View.INVISIBLE);
                    // Only chat types 6 and 5 swap in their own drawables; any other type keeps
                    // the icon the layout defines.
                    if (ChatWidget.chatType == 6) {
                        fab.setImageDrawable(ContextCompat.getDrawable(HomeActivity.this, R.drawable.ic_icons_whatsapp));
                    } else if (ChatWidget.chatType == 5) {
                        fab.setImageDrawable(ContextCompat.getDrawable(HomeActivity.this, R.drawable.ic_facebook_messenger));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Same behavior as onChatFabClicked: it opens the fab JSON action with the "Floating Button"
     * source, and JSON errors are swallowed.
     */
    private void onCustomFabClicked(View view) {
        try {
            ActionItem item = new ActionItem();
            item.setName(pageConfig.getFabJSON().getString("name"));
            item.setType(pageConfig.getFabJSON().getString("type"));
            item.setValue(pageConfig.getFabJSON().getString("value"));
            NavigationUtils.openDeepLink(this, HomeActivity.this, item, "Floating Button");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes the cart badge, then adds the custom_attributes column to the cart table. This
     * happens only when the database helper reports that an upgrade is needed and CartHelper finds
     * the column missing. That check keeps repeated calls from setupToolbar and every onResume
     * from altering the table twice. SQL errors are caught separately from other failures, and
     * both are only printed.
     */
    void upgradeCartTable() {
        try {
            StoreUiHelper.updateCartBadge(this, this);
            if (dbHelper.needsUpgrade()) {
                if (!CartHelper.hasCustomAttributeColumn(dbHelper)) {
                    JSONObject obj = new JSONObject();
                    // The column default is the text CartHelper.buildCustomAttributes returns for
                    // an empty JSONObject, placed inside single quotes in the statement.
                    String query = "ALTER TABLE cart ADD COLUMN custom_attributes VARCHAR DEFAULT '" + CartHelper.buildCustomAttributes(obj) + "'";
                    dbHelper.
                            getReadableDatabase().execSQL(query);
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Finds the first bottom item whose handle matches the home handle, ignoring case, and selects
     * that index as the menu item id. If none matches, it falls back to index 0. Example: items
     * [collection, home, cart] give id 1.
     */
    public void selectHomeTab() {
        int homeTabPosition = 0;
        for (int i = 0; i < bottomBarItems.size(); i++) {
            if (bottomBarItems.get(i).page_handle.equalsIgnoreCase(AppConfig.BOTTOM_BAR_HOME)) {
                homeTabPosition = i;
                break;
            }
        }
        bottomNav.setSelectedItemId(homeTabPosition);
    }

    /**
     * Delegates to the session module's RatingPrompt.
     */
    public void showRatingPrompt(boolean showWithCondition) {
        // Preview mode never shows the prompt. onCreate passes true until "rating_completed" is
        // stored, and the order check passes false after a delivered or paid order.
        if (!AppConfig.HAS_PREVIEW_MODE_ENABLED) {
            try {
                RatingPrompt prompt = new RatingPrompt();
                prompt.show(showWithCondition, this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Resumes the main fragment's web views only after SuperFragment.refreshTriggered is set. The
     * flag is cleared after the first view that resumes without an exception, so it stays set when
     * the list is null or holds only nulls.
     */
    public void resumeWebViews() {
        if (SuperFragment.refreshTriggered) {
            if (mainFragment.getPageWebViews() != null) {
                for (WebView webView : mainFragment.getPageWebViews()) {
                    if (webView != null) {
                        try {
                            webView.onResume();
                            webView.resumeTimers();
                            SuperFragment.refreshTriggered = false;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    /**
     * Sets the bottom bar background and the tint for its icons and text. In dynamic mode,
     * selected items use FeatureFlags.tintColor and other items use BOTTOMBAR_TINT. Otherwise,
     * selected items use the toolbar content color and other items use the same color at alpha
     * 0x80. Any bad or null color string throws, and the catch then leaves the tints unchanged.
     */
    public void applyBottomBarColors() {
        try {
            ColorStateList colorStateList;
            if (FeatureFlags.bottombarDynamicColorEnabled) {
                if (!FeatureFlags.bgColor.isEmpty()) {
                    bottomNav.setBackgroundColor(Color.parseColor(FeatureFlags.bgColor));
                }
                // A ColorStateList uses the first entry whose states match, so the checked entry
                // has to come first for selected items to get the first color; unselected items
                // fall through to a later entry.
                colorStateList = new ColorStateList(
                        new int[][]
                                {
                                        new int[]{android.R.attr.state_checked}, // checked
                                        new int[]{android.R.attr.state_empty}, // unchecked
                                        new int[]{android.R.attr.state_pressed}, // pressed
                                        new int[]{android.R.attr.state_focused}, // focused
                                        new int[]{android.R.attr.state_enabled}, // enabled
                                        new int[]{android.R.attr.state_accelerated} // accelerated
                                },
                        new int[]
                                {
                                        Color.parseColor(FeatureFlags.tintColor), // checked color
                                        Color.parseColor(AppConfig.BOTTOMBAR_TINT), // unchecked color
                                        Color.parseColor(AppConfig.BOTTOMBAR_TINT), // pressed color
                                        Color.parseColor(AppConfig.BOTTOMBAR_TINT), // focused color
                                        Color.parseColor(AppConfig.BOTTOMBAR_TINT), // enabled color
                                        Color.parseColor(AppConfig.BOTTOMBAR_TINT) // accelerated color
                                });
            } else {
                if (AppConfig.TOOLBAR_COLOR != null && !AppConfig.TOOLBAR_COLOR.isEmpty()) {
                    bottomNav.setBackgroundColor(Color.parseColor(AppConfig.TOOLBAR_COLOR));
                }
                colorStateList = new ColorStateList(
                        new int[][]
                                {
                                        new int[]{android.R.attr.state_checked}, // checked
                                        new int[]{android.R.attr.state_enabled}, // unchecked
                                        new int[]{android.R.attr.state_pressed}, // pressed
                                        new int[]{android.R.attr.state_focused}, // focused
                                        new int[]{android.R.attr.state_empty}, // disabled
                                        new int[]{android.R.attr.state_accelerated} // accelerated
                                },
                        new int[]
                                {
                                        Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR), // checked
                                        Color.parseColor("#80" + AppConfig.TOOLBAR_CONTENT_COLOR.replace("#", "")),// unchecked color with 50% opacity
                                        Color.parseColor("#80" + AppConfig.TOOLBAR_CONTENT_COLOR.replace("#", "")), // pressed
                                        Color.parseColor("#80" + AppConfig.TOOLBAR_CONTENT_COLOR.replace("#", "")), // focused
                                        Color.parseColor("#80" + AppConfig.TOOLBAR_CONTENT_COLOR.replace("#", "")), // disabled
                                        Color.parseColor("#80" + AppConfig.TOOLBAR_CONTENT_COLOR.replace("#", "")) // accelerated
                                });
            }
            bottomNav.setItemIconTintList(colorStateList);
            bottomNav.setItemTextColor(colorStateList);

        } catch (Exception e) {
            e.printStackTrace(); // Log the exception for debugging
        }
    }

    public void setPageConfig(PageConfig pageConfig) {
        this.pageConfig = pageConfig;
    }

    public void setDrawerPageConfig(PageConfig drawerPageConfig) {
        this.drawerPageConfig = drawerPageConfig;
    }

    /**
     * CleverTap passes the tapped button's key-value map, and it is forwarded unchanged for
     * navigation.
     */
    @Override
    public void onInAppButtonClick(HashMap<String, String> parms) {
        NavigationUtils.openFromMap(HomeActivity.this, HomeActivity.this, parms);
    }

    /**
     * Runs only for a signed-in user with either rewards feature flag on. With a network it syncs
     * rewards; without one it shows the no-internet dialog with an empty flow name, and a retry
     * from that dialog reaches the else branch of onRetry, which calls this method again.
     */
    public void checkRewardifyFlow() {
        if (UserSession.getCurrentUser() != null && (FeatureFlags.rewardifyFlagEnabled || FeatureFlags.flitsEnabled)) {
            if (StoreUiHelper.isNetworkAvailable(this)) {

                ApiClient.syncRewards();

            } else {
                StoreUiHelper.showNoInternetDialog(this, this, "");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This branch reads a bitmap from the "data" extra and turns it into a query with
        // imageSearcher. The query is stored in the static
        // SearchResultsActivity.pendingSearchQuery before the activity starts, so the new screen
        // can read it. imageSearcher must already exist from an image search tap.
        if (resultCode == RESULT_OK && requestCode == 1324) {
            try {
                ImageView imageView = new ImageView(this);
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                String decodedData = imageSearcher.searchByBitmap(bitmap);
                imageView.setImageBitmap(bitmap);
                Intent searchIntent = new Intent(this, SearchResultsActivity.class);
                SearchResultsActivity.pendingSearchQuery = decodedData;
                startActivity(searchIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (requestCode == galleryRequestCode && resultCode == Activity.RESULT_OK && null != data && data.getData() != null) {

            try {
                Uri selectedImage = data.getData();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                        this.getContentResolver(), selectedImage);
                ImageView imageView = new ImageView(this);
                imageView.setImageBitmap(bitmap);
                BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                String decodedData = imageSearcher.searchByBitmap(drawable.getBitmap());
                Intent searchIntent = new Intent(this, SearchResultsActivity.class);
                SearchResultsActivity.pendingSearchQuery = decodedData;
                startActivity(searchIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }


        }


        // Called after both branches, so the superclass still receives every result, including
        // those handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in priority order. A press inside the exit window finishes the activity, and an
     * open drawer is closed. On a web page the exit prompt shows only at the browser's root page;
     * otherwise this method does nothing. On a native page the prompt shows unless ChatWidget
     * consumes the press.
     */
    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            finish();
        } else if (drawerLayout.isDrawerOpen(drawerContainer)) {
            drawerLayout.closeDrawers();
        } else if (pageConfig.isWebPage()) {
            if (browserFragment.isAtRootPage()) {
                showExitPrompt();
            }
        } else if (!ChatWidget.consumeBackPress()) {
            showExitPrompt();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is set before super.onCreate so the localization base class applies it when
        // the activity is created.
        setLanguage(StringUtils.getLanguageCode());

        super.onCreate(savedInstanceState);


        // The content view must be set before any findViewById call below.
        setContentView(R.layout.activity_home);
        appContext = this;
        activeInstance = this;
        drawerContainer = findViewById(R.id.drawer_linearlayout);
        drawerLayout = findViewById(R.id.drawer);
        dbHelper = new DatabaseHelper(this);
        bottomNav = findViewById(R.id.navigation);
        bottomLayout = findViewById(R.id.navigation_layout_home);
        snowfallChristmas = findViewById(R.id.snowfall_view);
        snowfallValentine = findViewById(R.id.snowfall_view_valentine);
        toolbarTitle = findViewById(R.id.toolbar_title);
        bottomShadow = findViewById(R.id.bottom_shadow);
        // An Arabic default locale forces right-to-left layout for the whole window; every other
        // language forces left-to-right.
        if (Locale.getDefault().getLanguage().equals("ar")) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        clevertapApi = CleverTapAPI.getDefaultInstance(getApplicationContext());
        if (clevertapApi != null) {
            clevertapApi.setInAppNotificationButtonListener(this);
            clevertapApi.resumeInAppNotifications();
        }
        // The Christmas effect takes priority over the Valentine one; with neither flag on, both
        // views keep the visibility the layout gives them.
        if (FeatureFlags.christmasEnabled) {
            snowfallChristmas.setVisibility(View.VISIBLE);
            snowfallValentine.setVisibility(View.GONE);
        } else if (FeatureFlags.valentineEnabled) {
            snowfallChristmas.setVisibility(View.GONE);
            snowfallValentine.setVisibility(View.VISIBLE);
        }
        checkRewardifyFlow();

        try {
            // The empty instance is the fallback if parsing the "home" config throws, because the
            // second assignment only happens when parsing returns.
            pageConfig = new PageConfig();
            setPageConfig((pageConfig = ProductParser2.parsePageConfig("home")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        searchLayout = findViewById(R.id.home_search_bar);
        fab = findViewById(R.id.fab);
        customFab = findViewById(R.id.cusfab);
        try {
            // The image search button and search icon are static views of SearchLayout; if they
            // are not yet set, the exception is caught and both keep their current state.
            if (FeatureFlags.imageSearchEnabled) {
                SearchLayout.imageSearchButton.setVisibility(View.VISIBLE);
                SearchLayout.searchIcon.setVisibility(View.GONE);
                SearchLayout.imageSearchButton.setOnClickListener(v -> onImageSearchClicked(v));
            } else {
                SearchLayout.imageSearchButton.setVisibility(View.GONE);
                SearchLayout.searchIcon.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (UserSession.getCurrentUser() != null) {
            Sentry.setTag("USER_ID", UserSession.getCurrentUser().id);
        }

        searchLayout.setOnClickListener(v -> openSearch(v));

        searchLayout.setHint(StringUtils.fetchTranslation(SearchLabels.INSTANCE.getSearchHintKey()));

        // Web pages either load in-app or open in a custom tab. The in-app fragment is used for
        // legacy web views, or when none of the three browser packages is installed. Otherwise the
        // custom tab is pinned to the first installed package in the listed order, and the
        // activity closes 200 ms later.
        if (pageConfig.isWebPage()) {
            try {
                if (pageConfig.isLegacyWebview()) {
                    loadBrowserFragment();
                } else {
                    if (!StoreUiHelper.isAppInstalled(HomeActivity.this, "com.android.chrome") &&
                            !StoreUiHelper.isAppInstalled(HomeActivity.this, "com.chrome.dev") &&
                            !StoreUiHelper.isAppInstalled(HomeActivity.this, "com.chrome.beta")) {
                        loadBrowserFragment();
                    } else {
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        // modify toolbar color
                        builder.setShowTitle(true);
                        if (AppConfig.TOOLBAR_COLOR != null && !AppConfig.TOOLBAR_COLOR.isEmpty()) {
                            builder.setToolbarColor(Color.parseColor(AppConfig.TOOLBAR_COLOR));
                        }
                        builder.addDefaultShareMenuItem();
                        builder.enableUrlBarHiding();

                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (StoreUiHelper.isAppInstalled(HomeActivity.this, "com.android.chrome")) {
                            customTabsIntent.intent.setPackage("com.android.chrome");
                        } else if (StoreUiHelper.isAppInstalled(HomeActivity.this, "com.chrome.dev")) {
                            customTabsIntent.intent.setPackage("com.chrome.dev");
                        } else if (StoreUiHelper.isAppInstalled(HomeActivity.this, "com.chrome.beta")) {
                            customTabsIntent.intent.setPackage("com.chrome.beta");
                        }
                        customTabsIntent.launchUrl(this, Uri.parse(pageConfig.getWebUrl()));
                        new Handler().postDelayed(this::closeActivity, 200);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {

            // Native pages host MainFragment inside home_fragment; its page web views are what the
            // lifecycle callbacks below pause, resume and destroy.
            mainFragment = MainFragment.newInstance("home", "Shop", pageConfig.isShowBottomBar());
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.home_fragment, mainFragment);
            fragmentTransaction.commit();
        }

        // Without a network the toolbar is not set up; the dialog's retry passes "FlowToolbar" to
        // onRetry, which sets up the toolbar and drawer then.
        if (StoreUiHelper.isNetworkAvailable(this))
            setupToolbar();
        else
            StoreUiHelper.showNoInternetDialog(this, this, "FlowToolbar");
        // With the drawer disabled it is locked closed, the navigation icon is removed and the
        // title is centered.
        if (pageConfig.isDrawerEnabled()) {
            setupDrawer();
        } else {
            try {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                toolbar.setNavigationIcon(null);
                toolbarTitle.setGravity(Gravity.CENTER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        setupFloatingButton();

        if (FeatureFlags.postAffiliateProEnabled) {
            clearWebCache();

        }

        // The bottom menu fills in asynchronously through BottomNavLoader, while the bar itself
        // shows at once. The shadow is hidden when the cart bottom sheet is enabled.
        if (pageConfig.isShowBottomBar()) {
            new BottomNavLoader().execute();
            bottomNav.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            showBottomBar = true;
            if (FeatureFlags.cartBottomSheetEnabled) {
                bottomShadow.setVisibility(View.GONE);
            } else {
                bottomShadow.setVisibility(View.VISIBLE);
            }

        } else {
            // With no bottom bar, the bottom layout still stays visible when the cart bottom sheet
            // is enabled; only the navigation view is hidden.
            bottomNav.setVisibility(View.GONE);
            if (FeatureFlags.cartBottomSheetEnabled) {
                bottomLayout.setVisibility(View.VISIBLE);
                bottomShadow.setVisibility(View.GONE);
            } else {
                bottomLayout.setVisibility(View.GONE);
            }
            showBottomBar = false;

        }

        // runOnUiThread runs the action immediately when called on the main thread, so the order
        // check starts here, within onCreate.
        runOnUiThread(this::scheduleOrderCheck);
        try {

            // The stored value is cast to Boolean; a missing key gives false, so the prompt is
            // offered, while a value of another type throws and is caught, so no prompt shows.
            if (!(Boolean) (PrefsStore.prefs.get("rating_completed", Boolean.valueOf(false)))) {
                showRatingPrompt(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (FeatureFlags.minMaxifyEnabled) {
            StoreUiHelper.loadCartProductHandles(getApplicationContext());
        }

        if (FeatureFlags.findifyEnabled) {
            // The device id is stored in a shared static flag field only when the Findify flag is
            // on.
            FeatureFlags.deviceId = DeviceIdProvider.getDeviceId(getApplicationContext());
        }
    }

    /**
     * For each non-null web view of the main fragment, this pauses timers, destroys the view and
     * then calls onPause through reflection. Each view has its own try, so one failure does not
     * stop the rest. WebView.pauseTimers is process-wide and pauses timers for every WebView in
     * the app.
     */
    @Override
    protected void onDestroy() {
        try {
            if (mainFragment != null && mainFragment.getPageWebViews() != null) {
                for (WebView webView : mainFragment.getPageWebViews()) {
                    if (webView != null) {
                        try {
                            webView.pauseTimers();
                            webView.destroy();
                            invokeWebViewOnPause(webView);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }


    /**
     * Replacing the stored intent lets later getIntent calls see the newest launch instead of the
     * first one.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Reapplies the locale to both the activity and application contexts before pausing, then
     * pauses each web view: onPause directly, onPause again by reflection, then the process-wide
     * timers.
     */
    @Override
    protected void onPause() {
        StringUtils.applyLocale(this);
        StringUtils.applyLocale(this.getApplicationContext());
        setLanguage(StringUtils.getLanguageCode());
        try {
            if (mainFragment != null && mainFragment.getPageWebViews() != null) {
                for (WebView webView : mainFragment.getPageWebViews()) {
                    if (webView != null) {
                        try {
                            webView.onPause();
                            invokeWebViewOnPause(webView);
                            webView.pauseTimers();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    /**
     * For request code 1234, imageSearcher.openCamera runs only when at least one result came back
     * and the first permission was granted; a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1234) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                imageSearcher.openCamera();
            }
        }
    }

    /**
     * Mirrors onPause. It reapplies the locale, reruns the cart table check and resumes each web
     * view and the timers. It then refreshes the badge for signed-in users and logs the "Home
     * page" screen after super.onResume.
     */
    @Override
    public void onResume() {
        StringUtils.applyLocale(this);
        StringUtils.applyLocale(this.getApplicationContext());
        setLanguage(StringUtils.getLanguageCode());
        upgradeCartTable();
        try {
            if (mainFragment != null && mainFragment.getPageWebViews() != null) {
                for (WebView webView : mainFragment.getPageWebViews()) {
                    if (webView != null) {
                        try {
                            webView.onResume();
                            webView.resumeTimers();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            if (UserSession.getCurrentUser() != null)
                runOnUiThread(this::refreshUserData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onResume();
        Analytics.trackScreen("Home page", this);
    }

    /**
     * Called from onCreate and each time the home tab is selected, so the floating button follows
     * the current ChatWidget state.
     */
    void setupFloatingButton() {
        if (ChatWidget.iconUrl != null) {
            setupCustomFab();
        } else {
            setupFab();
        }
    }

    public PageConfig getPageConfig() {
        return pageConfig;
    }

    public PageConfig getDrawerPageConfig() {
        return drawerPageConfig;
    }


    /**
     * Maps a page handle, ignoring case, to a bundled icon; both wishlist handle spellings share
     * one icon, and an unknown handle falls back to the about icon. It reads appContext, so it
     * only works after onCreate has set it; BottomNavLoader calls it from its worker thread.
     */
    public Drawable getBottomBarIcon(String page_handle) {
        if (page_handle.equalsIgnoreCase(AppConfig.BOTTOM_BAR_HOME)) {

            return ContextCompat.getDrawable(appContext, R.drawable.bottom_bar_home_icon);
        } else if (page_handle.equalsIgnoreCase(AppConfig.BOTTOM_BAR_CART)) {
            return ContextCompat.getDrawable(appContext, R.drawable.bottom_bar_cart_icon);
        } else if (page_handle.equalsIgnoreCase(AppConfig.BOTTOM_BAR_MY_ACCOUNT)) {
            return ContextCompat.getDrawable(appContext, R.drawable.bottom_bar_myaccount_icon);
        } else if (page_handle.equalsIgnoreCase(AppConfig.BOTTOM_BAR_ABOUT)) {
            return ContextCompat.getDrawable(appContext, R.drawable.bottom_bar_about_icon);
        } else if (page_handle.equalsIgnoreCase(AppConfig.BOTTOM_BAR_CONTACT)) {
            return ContextCompat.getDrawable(appContext, R.drawable.bottom_bar_contact_icon);
        } else if (page_handle.equalsIgnoreCase(AppConfig.BOTTOM_BAR_WISH_LIST) || page_handle.equalsIgnoreCase(AppConfig.BOTTOM_BAR_WISHLIST)) {
            return ContextCompat.getDrawable(appContext, R.drawable.bottom_bar_wishlist_icon);
        } else if (page_handle.equalsIgnoreCase(AppConfig.BOTTOM_BAR_COLLECTION)) {
            return ContextCompat.getDrawable(appContext, R.drawable.bottom_bar_collection_icon);
        } else if (page_handle.equalsIgnoreCase(AppConfig.BOTTOM_BAR_NOTIFICATION)) {
            return ContextCompat.getDrawable(appContext, R.drawable.bottom_bar_notification_icon);
        } else if (page_handle.equalsIgnoreCase(AppConfig.BOTTOM_BAR_SEARCH)) {
            return ContextCompat.getDrawable(appContext, R.drawable.bottom_bar_search_icon);
        } else if (page_handle.equalsIgnoreCase(AppConfig.BOTTOM_BAR_BLOG)) {
            return ContextCompat.getDrawable(appContext, R.drawable.bottom_bar_blog_icon);
        } else {
            return ContextCompat.getDrawable(appContext, R.drawable.bottom_bar_about_icon);
        }
    }


    /**
     * For a signed-in user it fetches customer orders, using the stored "USER ID" preference or
     * the session user id when that is empty. If any order's status is "delivered" or "paid",
     * ignoring case, it shows the rating prompt without conditions. Example: statuses ["pending",
     * "Paid"] stop at the second order and prompt. Errors from the call are ignored.
     */
    public void checkOrderStatus() {
        try {
            if (UserSession.getCurrentUser() != null) {
                String userId = PrefsStore.prefs.get("USER ID", "").toString();
                if (userId.isEmpty())
                    userId = UserSession.getCurrentUser().id;
                ApiClient.getCustomerOrders(userId, new ApiCallback<List<Order>>() {
                    @Override
                    public void onSuccess(List<Order> data) {
                        try {
                            if (data.size() > 0) {
                                boolean hasval = false;
                                for (Order order : data) {
                                    if (order.getOrderStatus().equalsIgnoreCase("delivered") || order.getOrderStatus().equalsIgnoreCase("paid")) {
                                        hasval = true;
                                        break;
                                    }
                                }
                                if (hasval) {

                                    showRatingPrompt(false);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {

                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the image chat button only when the page has fab JSON. Its tint is chosen in this
     * order: chat button color; otherwise the toolbar content color when the toolbar is dark;
     * otherwise the primary color. When the chosen color is unset, the tint stays as it was.
     */
    void setupCustomFab() {
        try {
            if (pageConfig.getFabJSON() != null) {
                customFab.setVisibility(View.VISIBLE);
                if (AppConfig.CHAT_BUTTON_COLOR != null && !AppConfig.CHAT_BUTTON_COLOR.isEmpty()) {
                    customFab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(AppConfig.CHAT_BUTTON_COLOR)));
                } else {
                    if (StoreUiHelper.isToolbarColorDark()) {
                        if (AppConfig.TOOLBAR_CONTENT_COLOR != null && !AppConfig.TOOLBAR_CONTENT_COLOR.isEmpty()) {
                            customFab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR)));
                        }
                    } else {
                        if (AppConfig.PRIMARY_COLOR != null && !AppConfig.PRIMARY_COLOR.isEmpty()) {
                            customFab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(AppConfig.PRIMARY_COLOR)));
                        }
                    }
                }
                customFab.setOnClickListener(v -> onCustomFabClicked(v));
            } else {
                customFab.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * "FlowToolbar" comes from the dialog shown in onCreate and reruns toolbar setup, then the
     * drawer if enabled. Any other flow name, including the empty one from checkRewardifyFlow,
     * retries the rewards sync.
     */
    @Override
    public void onRetry(String flow) {
        if (flow.equals("FlowToolbar")) {
            setupToolbar();
            if (pageConfig.isDrawerEnabled())
                setupDrawer();
        } else {
            checkRewardifyFlow();

        }
    }

    /**
     * Shows the plain chat button only when the page has fab JSON. The icon is tinted with the
     * toolbar content color. The background uses the chat button color, or the toolbar color when
     * no chat color is set.
     */
    void setupFab() {
        try {
            if (pageConfig.getFabJSON() != null) {
                fab.setVisibility(View.VISIBLE);
                if (AppConfig.TOOLBAR_CONTENT_COLOR != null && !AppConfig.TOOLBAR_CONTENT_COLOR.isEmpty())
                    fab.setSupportImageTintList(ColorStateList.valueOf(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR)));
                if (AppConfig.CHAT_BUTTON_COLOR != null && !AppConfig.CHAT_BUTTON_COLOR.isEmpty()) {
                    fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(AppConfig.CHAT_BUTTON_COLOR)));
                } else {
                    if (AppConfig.TOOLBAR_COLOR != null && !AppConfig.TOOLBAR_COLOR.isEmpty()) {
                        fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(AppConfig.TOOLBAR_COLOR)));
                    }
                }

                fab.setOnClickListener(v -> onChatFabClicked(v));
            } else {
                fab.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inner AsyncTask that reaches the activity's fields. doInBackground fills bottomBarItems and
     * bottomBarIcons off the main thread, and onPostExecute builds the menu and listeners on the
     * main thread.
     */
    public class BottomNavLoader extends AsyncTask<String, Integer, Void> {


        /**
         * Adds one menu entry per item, with id and order equal to the item's index. The label is
         * the translation of a non-empty translate key, otherwise the raw title. hasEmptyTitle
         * checks the raw title even when a translation is used. When several items carry the cart
         * handle, cartMenuIndex keeps the last one.
         */
        private void populateMenu(Menu menu) {
            for (int i = 0; i < bottomBarItems.size(); i++) {
                if (bottomBarItems.get(i).getTranslate_key() != null) {
                    if (bottomBarItems.get(i).getTranslate_key().isEmpty()) {
                        menu.add(Menu.NONE, i, Menu.NONE, bottomBarItems.get(i).getTitle()).
                                setIcon(bottomBarIcons.get(i));
                    } else {
                        menu.add(Menu.NONE, i, Menu.NONE, StringUtils.fetchTranslation(bottomBarItems.get(i).getTranslate_key()))
                                .setIcon(bottomBarIcons.get(i));
                    }
                } else {
                    menu.add(Menu.NONE, i, Menu.NONE, bottomBarItems.get(i).getTitle()).
                            setIcon(bottomBarIcons.get(i));
                }
                if (bottomBarItems.get(i).getTitle().isEmpty())
                    hasEmptyTitle = true;

                if (bottomBarItems.get(i).getPage_handle().equalsIgnoreCase(AppConfig.BOTTOM_BAR_CART)) {
                    cartMenuIndex = i;
                }
            }
        }

        /**
         * Uses the menu item id as the list index. It loads that page into MainFragment, records
         * the handle and refreshes the cart badge. The home tab restores the search bar from the
         * toolbar flags, restores the floating button and re-enables pull to refresh; other tabs
         * hide the search bar and both floating buttons and stop any refresh spinner. Exceptions
         * are swallowed, and the method still returns true, so the tab shows as selected.
         */
        private boolean onNavItemSelected(MenuItem item) {
            try {
                mainFragment.loadFragment(bottomBarItems.get(item.getItemId()).getPage_handle(), bottomBarItems.get(item.getItemId()).getBlog_handle(), false, bottomBarItems.get(item.getItemId()));
                currentPageHandle = bottomBarItems.get(item.getItemId()).page_handle;
                StoreUiHelper.updateCartBadge(appContext, activeInstance);
                if (bottomBarItems.get(item.getItemId()).page_handle.equalsIgnoreCase(AppConfig.BOTTOM_BAR_HOME)) {
                    if (toolbarFlags != null && toolbarFlags.has("searchbar")) {
                        if (toolbarFlags.getBoolean("searchbar")) {
                            if (AppConfig.TOOLBAR_COLOR != null && !AppConfig.TOOLBAR_COLOR.isEmpty()) {
                                searchLayout.setBackgroundColor(Color.parseColor(AppConfig.TOOLBAR_COLOR));
                            }
                            searchLayout.setVisibility(View.VISIBLE);

                        } else {
                            searchLayout.setVisibility(View.GONE);
                        }
                    } else {
                        searchLayout.setVisibility(View.GONE);
                    }
                    setupFloatingButton();
                    if (SuperFragment.swipeRefreshLayout != null)
                        SuperFragment.swipeRefreshLayout.setEnabled(true);
                } else {
                    searchLayout.setVisibility(View.GONE);
                    fab.setVisibility(View.GONE);
                    customFab.setVisibility(View.GONE);
                    if (SuperFragment.swipeRefreshLayout != null)
                        SuperFragment.swipeRefreshLayout.setRefreshing(false);
                }

                // The toolbar title follows the same rule as the menu label: translate a non-empty
                // key, otherwise use the raw title.
                if (bottomBarItems.get(item.getItemId()).getTranslate_key() != null) {
                    if (bottomBarItems.get(item.getItemId()).getTranslate_key().length() > 0) {
                        toolbarTitle.setText(StringUtils.fetchTranslation(bottomBarItems.get(item.getItemId()).getTranslate_key()));
                    } else {
                        toolbarTitle.setText(bottomBarItems.get(item.getItemId()).getTitle());
                    }
                } else {
                    toolbarTitle.setText(bottomBarItems.get(item.getItemId()).getTitle());
                }
                drawerLayout.closeDrawers();
            } catch (Exception ex) {
            }

            return true;
        }


        /**
         * Replaces the item list with the page config's bottom bar list, then adds exactly one
         * icon per item. An empty icon URL uses the bundled icon for the handle; otherwise the
         * image is downloaded and decoded. Any failure, such as a bad URL, a network error or a
         * null icon, also adds the bundled icon, which keeps the two lists the same length for
         * populateMenu.
         */
        @Override
        protected Void doInBackground(String... params) {
            try {
                bottomBarItems.clear();
                bottomBarIcons.clear();
                bottomBarItems = pageConfig.getBottomBarAttributeList();
                int size = bottomBarItems.size();
                for (int i = 0; i < size; i++) {
                    try {
                        if (bottomBarItems.get(i).getIcon().isEmpty()) {
                            bottomBarIcons.add(getBottomBarIcon(bottomBarItems.get(i).page_handle));
                        } else {
                            URL url = new URL(bottomBarItems.get(i).getIcon());
                            Bitmap bmp;
                            // try-with-resources closes the connection's stream even when decoding
                            // throws.
                            try (InputStream in = url.openConnection().getInputStream()) {
                                bmp = BitmapFactory.decodeStream(in);
                            }
                            BitmapDrawable dr = new BitmapDrawable(getResources(), bmp);
                            Drawable drawable = dr;
                            bottomBarIcons.add(drawable);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        bottomBarIcons.add(getBottomBarIcon(bottomBarItems.get(i).page_handle));
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // runOnUiThread runs populateMenu at once here on the main thread, so the menu is
                // complete and hasEmptyTitle is final before the font, listener, label mode and
                // colors below are applied.
                bottomNav = findViewById(R.id.navigation);
                final Menu menu = bottomNav.getMenu();
                runOnUiThread(() -> populateMenu(menu));
                StoreUiHelper.updateCartBadge(appContext, activeInstance);
                FontTextView.applyFont(appContext, bottomNav);
                bottomNav.setOnNavigationItemSelectedListener(item ->
                        onNavItemSelected(item));
                if (hasEmptyTitle) {
                    bottomNav.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED);
                }
                // Colors are applied last, after the menu items exist.
                applyBottomBarColors();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }
}

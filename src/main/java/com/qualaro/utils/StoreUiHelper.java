/*
 * Static helpers for the store app's screens. They style the toolbar and status bar from AppConfig
 * colours, refresh the cart badge and cart bottom sheet from the local cart database, show toasts
 * and dialogs, size list views to fit their rows, configure the date picker, check cart quantity
 * rules, and hold small encoding, parsing and preference utilities. State shared between calls
 * lives in static fields: the last toast, which each new toast cancels; the confirm callback used
 * by showAlertDialog; and weak references read by the connection watcher. Cart product handles
 * move between AppConfig.cartProductsHandle and the "sharepref" preferences through the load, save
 * and clear helpers. Many methods catch every exception and report it, so a failed view lookup or
 * colour parse leaves a screen partly styled instead of crashing.
 */
package com.qualaro.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.SearchActivity;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.customWidget.cartbottomsheet.CartBottomSheetWidget;
import com.qualaro.robin.kotlin.data.prefs.PrefsStore;
import com.qualaro.robin.kotlin.data.remote.clienthistory.response.ResponseMessage;
import com.qualaro.robin.kotlin.ui.cart.adapter.SoldOutProductAdapter;
import com.qualaro.robin.kotlin.labels.AlertKeys;
import com.qualaro.robin.kotlin.labels.CartLabels;
import com.qualaro.robin.kotlin.session.DialogHelper;
import com.qualaro.robin.kotlin.session.RequestSigner;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.MessageDialog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.core.model.AppConfig;
import com.facebook.FacebookSdk;
import io.branch.referral.Branch;
import data.app.model.DatePickerConfig;
import app.core.model.FeatureFlags;
import app.data.model.Product;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every helper is static except setConfirmCallback, which is an instance method that still writes
 * the shared static callback.
 */
public class StoreUiHelper {
    /**
     * The most recently shown toast; showCustomToast and showLayoutToast cancel it before showing
     * a new one.
     */
    public static Toast toast;
    /**
     * One callback shared by every showAlertDialog call; it is set through setConfirmCallback and
     * run when the positive button is pressed.
     */
    private static ConfirmCallback confirmCallback;
    /**
     * Palette for random placeholders; getRandomColorRes picks one of these eight resources with
     * equal chance.
     */
    private static final int[] colorResIds = new int[]{R.color.p_pink, R.color.p_orange_brown, R.color.p_yellow, R.color.p_green, R.color.p_blue, R.color.p_violet, R.color.p_red, R.color.p_light_blue};
    /**
     * These two fields are reassigned on every zip code or pin code call, so they only point at
     * the preferences file opened last.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;

    /**
     * Reads the token through PrefsStore with an empty string as the default and returns its
     * string form.
     */
    public static String getMultiPassAccessToken() {
        return PrefsStore.Companion.getValue("MULTI_PASS_ACCESS_TOKEN", "").toString();
    }

    public static boolean isMultiPassEnabled() {
        // The stored value is cast straight to Boolean, with false as the default when the key is
        // absent.
        return (Boolean) PrefsStore.Companion.getValue("MULTI PASS ENABLE", Boolean.FALSE);
    }

    /**
     * Darkness is one minus the weighted luma (0.299 R + 0.587 G + 0.114 B) / 255, and the result
     * is true when darkness is 0.5 or more. White gives darkness 0 and returns false; black gives
     * 1 and returns true; grey 128 gives about 0.498 and returns false.
     */
    public static boolean isLightColor(int colorCode) {
        double darkness = 1 - (0.299 * Color.red(colorCode) + 0.587 * Color.green(colorCode) + 0.114 * Color.blue(colorCode)) / 255;
        return !(darkness < 0.5);
    }

    /**
     * Chooses the title and rows from which lists are non-empty. Only sold-out lines give the
     * translated sold-out title with the raw names; only min/max lines give the configured min/max
     * title with those messages; both give a cart-changes title with each sold-out name put into a
     * translated template, followed by the min/max messages. When both lists are null or empty the
     * adapter gets no items and the title keeps its layout text.
     */
    public static void showSoldOutDialog(Activity activity,List<String> cartLineSoldOut, List<String> cartLineMinMax) {
        try
        {

            //Get all the available data as per parameters
            boolean isSoldout = false;
            boolean isMinMax = false;
            boolean isBoth=false;

            if(cartLineSoldOut!=null && cartLineSoldOut.size()>0){
                isSoldout=true;
            }
            if(cartLineMinMax!=null && cartLineMinMax.size()>0){
                isMinMax=true;
            }
            if(isSoldout&&isMinMax){
                isBoth=true;
            }
            //Generate Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.cart_sold_out_products_list, null);
            builder.setView(dialogView);
            RecyclerView listView = (RecyclerView) dialogView.findViewById(R.id.rvOutOffStockList);
            FontTextView dialogTitle = (FontTextView) dialogView.findViewById(R.id.tvCartProductsUpdatesTitle);
            listView.setLayoutManager(new LinearLayoutManager(activity));
            SoldOutProductAdapter soldOutProductAdapter = new SoldOutProductAdapter();
            if(isSoldout && !isBoth)
            {
                dialogTitle.setText(StringUtils.fetchTranslation(CartLabels.INSTANCE.getSoldOutTitleKey(), activity.getResources().getString(R.string.str_live_video_soldout)));
                soldOutProductAdapter.setItems(cartLineSoldOut);
            }
            else {

                if (isMinMax && !isBoth) {
                    dialogTitle.setText(FeatureFlags.minMaxifyAlertTitleMsg);
                    soldOutProductAdapter.setItems(cartLineMinMax);
                }
                if(isBoth) {
                    dialogTitle.setText(StringUtils.fetchTranslation(CartLabels.INSTANCE.getCartChangesTitleKey(), activity.getResources().getString(R.string.str_cart_changes)));
                    List<String> dialogDataList = new ArrayList<>();
                    for (int i = 0; i < cartLineSoldOut.size(); i++) {
                        // Each sold-out name replaces {{ProductName}} in the translated template,
                        // so a template "{{ProductName}} is sold out" with the name "Mug" becomes
                        // "Mug is sold out".
                        String soldText = (StringUtils.fetchTranslation(CartLabels.INSTANCE.getSoldOutProductMessageKey(), activity.getResources().getString(R.string.str_sold_out_product_message)).replace("{{ProductName}}", cartLineSoldOut.get(i)));
                        dialogDataList.add(soldText);
                    }
                    dialogDataList.addAll(cartLineMinMax);
                    soldOutProductAdapter.setItems(dialogDataList);
                }
            }
            listView.setAdapter(soldOutProductAdapter);
            // Back press and outside taps do not close it, so only the OK button dismisses the
            // dialog.
            builder.setCancelable(false);
            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.create().show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Measures with the screen width as an upper bound and an unspecified height, so the view
     * reports the full height its content needs when it is no wider than the display. The view is
     * measured on its own and does not have to be attached.
     */
    public static int measureViewHeight(View view) {
        Display display = ((WindowManager) view.getContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int screenWidth = 0;
        // API 13 and above read the size through getSize; older versions fall back to the
        // deprecated getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        } else {
            screenWidth = display.getWidth(); // Deprecated
        }
        @SuppressWarnings("deprecation")
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        return view.getMeasuredHeight();
    }

    /**
     * Sets the list's layout height to the sum of all row heights plus dividers and padding, so
     * the list shows every row at once without scrolling. Returns false and changes nothing when
     * the list has no adapter.
     */
    public static boolean measureListViewHeight(ListView targetListView) {
        boolean isMeasure = false;
        ListAdapter adapter = targetListView.getAdapter();
        if (adapter != null) {
            isMeasure = true;
            int totalHeight = 0;
            int adapterCount = adapter.getCount();
            for (int i = 0; i < adapterCount; i++) {
                // Passing null as the convert view makes the adapter build a new row for each
                // position, and that row is only measured, never attached.
                View childView = adapter.getView(i, null, targetListView);
                int itemHeight = measureViewHeight(childView);
                totalHeight += itemHeight;
            }
            // Dividers sit between rows, so n rows have n - 1 dividers: 3 rows with a 2px divider
            // add 4px. With zero rows this term is minus one divider height.
            int dividerHeight = targetListView.getDividerHeight() * (adapterCount - 1);
            int paddingHeight = targetListView.getPaddingTop() + targetListView.getPaddingBottom();
            ViewGroup.LayoutParams layoutParams = targetListView.getLayoutParams();
            layoutParams.height = totalHeight + dividerHeight + paddingHeight;
            targetListView.setLayoutParams(layoutParams);
            targetListView.requestLayout();
        }
        return isMeasure;
    }

    /**
     * Computes the same total as measureListViewHeight, but each row's width is capped at 500dp
     * converted with the list's own display density instead of the screen width.
     */
    public static boolean setListViewHeight(ListView targetListView) {
        boolean isSet = false;
        ListAdapter adapter = targetListView.getAdapter();
        if (adapter != null) {
            isSet = true;
            int totalHeight = 0;
            int adapterCount = adapter.getCount();
            // Density needed to convert dp to px
            float density = targetListView.getResources().getDisplayMetrics().density;
            for (int i = 0; i < adapterCount; i++) {
                View childView = adapter.getView(i, null, targetListView);
                // Each item is measured with a width of at most 500dp
                int maxHeight = 500;
                // At density 2.0 the cap is 1000px. The spec is passed as the width argument of
                // measure, and the height stays unspecified.
                int maxHeightSpec = View.MeasureSpec.makeMeasureSpec((int) (density * maxHeight), View.MeasureSpec.AT_MOST);
                childView.measure(maxHeightSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalHeight += childView.getMeasuredHeight();
            }
            int dividerHeight = targetListView.getDividerHeight() * (adapterCount - 1);
            int paddingHeight = targetListView.getPaddingTop() + targetListView.getPaddingBottom();
            ViewGroup.LayoutParams layoutParams = targetListView.getLayoutParams();
            layoutParams.height = totalHeight + dividerHeight + paddingHeight;
            targetListView.setLayoutParams(layoutParams);
            targetListView.requestLayout();
        }
        return isSet;
    }

    /**
     * Styles an existing toolbar without making it the support action bar. Title colour, typeface
     * and a non-empty title are set inside the try. Background and status bar colours are set
     * after it, so a bad content colour still lets the background apply, while a bad TOOLBAR_COLOR
     * or a missing toolbar throws to the caller.
     */
    @SuppressLint("RestrictedApi")
    public static void applyToolbarStyle(AppCompatActivity activity, String title) {

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        FontTextView fontTextView = (FontTextView) activity.findViewById(R.id.text_view_toolbar_title);

        try {
            fontTextView.setTextColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR));
            fontTextView.setTypeface(AppConfig.TYPEFACE_DEFAULT);

            // A null or empty title leaves whatever text the layout already shows.
            if (title != null && title.length() > 0) {
                fontTextView.setText(title);
            }

        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }

        toolbar.setBackgroundColor(Color.parseColor(AppConfig.TOOLBAR_COLOR));
        setStatusBarColor(activity, Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));

    }

    /**
     * A missing title view fails the cast or the call, and the failure is reported and swallowed.
     */
    public static void setToolbarTitle(AppCompatActivity activity, String title) {
        try {
            ((FontTextView) activity.findViewById(R.id.text_view_toolbar_title)).setText(title);
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Empties both the in-memory handle map and its stored copy. The stored value becomes an empty
     * string, which loadCartProductHandles treats as nothing to load.
     */
    public static void clearCartProductHandles(Context context) {
        AppConfig.cartProductsHandle.clear();
        SharedPreferences pref = context.getSharedPreferences("sharepref", 0);
        // save product handle
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cart_product_with_handle", "");
        editor.apply();

    }

    /**
     * When nothing is stored, the in-memory map is left as it is instead of being cleared.
     */
    public static void loadCartProductHandles(Context context) {
        SharedPreferences pref = context.getSharedPreferences("sharepref", 0);
        String gsonString = pref.getString("cart_product_with_handle", "");
        if (!gsonString.isEmpty()) {
            // Convert the stored JSON back to the handle map
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            Gson gson = new Gson();
            // The type token makes Gson build a HashMap of string keys and values, and the result
            // replaces the whole AppConfig map instead of merging into it.
            AppConfig.cartProductsHandle = gson.fromJson(gsonString, type);
        }
    }

    /**
     * Writes the whole map as JSON. The emptiness check only skips an empty string, so an empty
     * map is still stored, as "{}".
     */
    public static void saveCartProductHandles(Context context) {
        Gson gson = new Gson();
        String jsonCart = gson.toJson(AppConfig.cartProductsHandle);
        if (!jsonCart.isEmpty()) {
            SharedPreferences pref = context.getSharedPreferences("sharepref", 0);
            // save product handle
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("cart_product_with_handle", jsonCart);
            editor.apply();
        }

    }

    /**
     * Uses the same darkness measure as isLightColor with a 0.2 threshold, so it is true only for
     * toolbars whose luma is above 80% of white. White (darkness 0) returns true, while grey 128
     * (about 0.5) returns false. TOOLBAR_COLOR must parse as a colour or this throws.
     */
    public static boolean isToolbarColorDark() {
        int colorCode = Color.parseColor(AppConfig.TOOLBAR_COLOR);
        double darkness = 1 - (0.299 * Color.red(colorCode) + 0.587 * Color.green(colorCode) + 0.114 * Color.blue(colorCode)) / 255;
        return darkness < 0.2;
    }

    /**
     * Tries the text as a JSON object first and as a JSON array only when that fails; text that
     * parses as neither returns false.
     */
    public static boolean isValidJson(String text) {
        try {
            new JSONObject(text);
        } catch (JSONException e) {
            try {
                new JSONArray(text);
            } catch (JSONException ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * A package counts as installed when the package manager can look it up. A not-found result is
     * also reported as an exception before false is returned.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            MyApplicationKt.reportException(e, false);
            return false;
        }
    }

    /**
     * Same as setupToolbar with an empty title, so the layout's own title text stays.
     */
    public static void setupToolbarDefault(AppCompatActivity activity) {
        setupToolbar(activity, "");
    }

    /**
     * Runs only when a custom cart icon URL is configured. Glide loads the image into the button,
     * and the button is sized to CUSTOM_CART_ICON_SIZE on both sides, unpadded, stretched to fill
     * and untinted so the image keeps its own colours. The cast needs the button's parent to give
     * it FrameLayout params; any other kind throws and is printed.
     */
    private static void loadCartIcon(ImageButton imageButton) {
        try {
            if (!AppConfig.TOOLBAR_CART_ICON.isEmpty()) {
                Glide.with(imageButton.getContext().getApplicationContext()).load(AppConfig.TOOLBAR_CART_ICON).into(imageButton);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageButton.getLayoutParams();
                params.height = AppConfig.CUSTOM_CART_ICON_SIZE;
                params.width = AppConfig.CUSTOM_CART_ICON_SIZE;
                imageButton.setPadding(0, 0, 0, 0);
                imageButton.setLayoutParams(params);
                imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
                imageButton.setColorFilter(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the layout's toolbar the support action bar and styles it: layout direction from the
     * language, title, up arrow, a navigation icon chosen by direction, tint on the navigation
     * icon and image buttons, then background and status bar. Steps inside the try stop at the
     * first failure, which is reported. The navigation listener, background and status bar are set
     * even after such a failure, and throw if the toolbar is missing.
     */
    public static void setupToolbar(AppCompatActivity activity, String title) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        FontTextView fontTextView = (FontTextView) activity.findViewById(R.id.text_view_toolbar_title);
        ImageButton imageButton = (ImageButton) activity.findViewById(R.id.cartButton);



        try {
            // Only Arabic forces right-to-left on the decor view; every other language forces
            // left-to-right.
            String chkLang = Locale.getDefault().getLanguage();
            if (chkLang.equals("ar")) {
                activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            } else {
                activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
            activity.setSupportActionBar(toolbar);
            fontTextView.setTextColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR));
            fontTextView.setTypeface(AppConfig.TYPEFACE_DEFAULT);

            if (title != null && title.length() > 0) {
                fontTextView.setText(title);
            }
            // Shows the up arrow but hides the action bar's own title, because the title is drawn
            // by the custom FontTextView.
            activity.getSupportActionBar().setHomeButtonEnabled(false);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

            // The direction check right below replaces this icon.
            toolbar.setNavigationIcon(R.mipmap.ic_back_button_white);

            // Reads the layout direction from the resource configuration, not from the decor view
            // setting made above.
            if (activity.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                //apply your rtl logic
                toolbar.setNavigationIcon(R.mipmap.ic_forward_button_white);
            } else {
                toolbar.setNavigationIcon(R.mipmap.ic_back_button_white);


            }

            // SRC_IN repaints the icon's opaque pixels in the toolbar content colour. The icon was
            // set just above, so getNavigationIcon returns it here.
            toolbar.getNavigationIcon().setColorFilter(new PorterDuffColorFilter(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR), PorterDuff.Mode.SRC_IN));
            // Tints every AppCompat image button nested anywhere in the toolbar, including the
            // cart button, before the custom-icon check below removes the cart button's tint.
            tintToolbarButtons(toolbar);

            // Remove the tint when a custom cart icon is set
            if (!AppConfig.TOOLBAR_CART_ICON.isEmpty()) {
                imageButton.setColorFilter(null);
            }

        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }

        // The activity's back press runs first, and the back navigator is called after it.
        toolbar.setNavigationOnClickListener(v -> {
            activity.onBackPressed();
            DialogHelper.BackNavigator.navigateBack(activity);
        });

        toolbar.setBackgroundColor(Color.parseColor(AppConfig.TOOLBAR_COLOR));
        setStatusBarColor(activity, Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));
    }

    // Tints all image buttons inside the given view group with the toolbar content color
    public static void tintToolbarButtons(ViewGroup viewGroup) {
        try {
            // Walks the tree depth-first. Only AppCompatImageButton instances are tinted, and
            // other views are skipped unless they are groups. A content colour that fails to parse
            // stops the walk at the first button and is reported.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child != null) {
                    if (child instanceof AppCompatImageButton) {
                        ((AppCompatImageButton) child).setColorFilter(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR));
                    } else if (child instanceof ViewGroup) {
                        tintToolbarButtons((ViewGroup) child);
                    }
                }
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Does nothing below API 23. The argument sets the bar's colour, but whether the status icons
     * are drawn dark is decided from AppConfig.TOOLBAR_COLOR, not from the argument.
     */
    public static void setStatusBarColor(Activity activity, int systemBarColor) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // For very bright toolbars (darkness below 0.2) the light-status-bar flag is ORed into
            // the existing visibility flags.
            if (isToolbarColorDark()) {
                setLightStatusBar(activity);
            }

            int colorCode = Color.parseColor(AppConfig.TOOLBAR_COLOR);
            Window window = activity.getWindow();
            boolean isLight = isLightColor(colorCode);

            // isLightColor is false when the toolbar's darkness is below 0.5, so any toolbar
            // brighter than mid grey gets dark status icons. This call replaces all visibility
            // flags with that single flag.
            if (!isLight) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

            // Drawing the bar background and clearing translucency are both needed for
            // setStatusBarColor to change the bar's colour.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(systemBarColor);

        }
    }

    /**
     * ORs the flag into the current visibility so that other system UI flags already set survive.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private static void setLightStatusBar(Activity activity) {
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Shows the layout's search button and makes it open SearchActivity from the given context. A
     * layout without the button reports the failure instead of crashing.
     */
    public static void setupSearchButton(Context context, Activity activity) {
        try {
            ImageButton imageButton = activity.findViewById(R.id.searchButton);
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setOnClickListener(view -> {
                context.startActivity(new Intent(context, SearchActivity.class));
            });
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
    }

    // Logs the hashes of the app's signing keys
    public static void logKeyHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // A fresh SHA-1 digest is made for each signature. Each hash is Base64-encoded
                // with default flags, which end the text with a newline, and written to the debug
                // log.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("Key hash----> ", "Hash Key: " + new String(Base64.encode(md.digest(), 0)));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Uses the system display density, not a context's, and adds 0.5 before truncating so the
     * result rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5px.
     */
    public static int dpToPx(double dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5);
    }

    /**
     * Width in pixels from the system resources, not from an activity's window.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /** A cart exists when a checkout id is stored from an earlier visit. */
    public static boolean isCartAvailable() {
        // The stored value is turned into a string, so any non-empty checkout id counts as a cart.
        return !PrefsStore.INSTANCE.get("CHECKOUT_ID", "").toString().isEmpty();
    }

    /** The custom attributes of a cart line: its chosen variant. */
    public static Map<String, String> parseOptionString(String optionString) {
        Map<String, String> attributes = new HashMap<>();
        // Null or empty input gives an empty map. Otherwise the single entry holds whatever
        // decodeVariantId returns, which is the input itself when it does not decode to a variant
        // id.
        if (optionString != null && !optionString.isEmpty()) {
            attributes.put("variant_id", decodeVariantId(optionString));
        }
        return attributes;
    }

    /** Starts the store's SDK sessions that only the shop build uses. */
    public static void initSplashServices(Activity activity) {
        // Each SDK starts only when it is configured: Branch behind its feature flag, and Facebook
        // only with a non-empty app id, which is set before sdkInitialize runs.
        if (FeatureFlags.branchSDKEnabled) {
            Branch.getAutoInstance(activity.getApplicationContext());
        }
        if (!AppConfig.FACEBOOK_SDK_APPID.isEmpty()) {
            FacebookSdk.setApplicationId(AppConfig.FACEBOOK_SDK_APPID);
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
        }
    }

    /**
     * Only the xlarge screen-size bucket counts as a tablet; every smaller bucket returns false.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF maps negative bytes to 0–255, so each byte becomes exactly two
            // lowercase hex digits: -1 gives "ff" and 10 gives "0a".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Hashes the UTF-8 bytes of the string and returns the raw 32-byte digest.
     */
    public static byte[] sha256Bytes(final String s) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Signs only the URL's path plus, when present, "?" and its query. A URL with path /api/items
     * and query page=2 signs "/api/items?page=2", so the scheme, host and fragment are not part of
     * the signature. A malformed URL is printed and yields an empty string instead of a token.
     */
    public static String createBearerToken(String apiUrl, String clientSecret) throws NoSuchAlgorithmException {
        try {
            URL url = new URL(apiUrl);
            String path = url.getPath();
            String queryString = url.getQuery();
            // A null or empty query adds nothing, so the signed text has no trailing "?".
            if (queryString != null && !queryString.isEmpty()) {
                path += "?" + queryString;
            }
            RequestSigner requestSigner = new RequestSigner();
            String signature = requestSigner.generateSignature(path, clientSecret);
            return "Bearer " + signature;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Rejects links whose path or query contains a reserved keyword, then accepts only links with
     * a non-empty path. Matching is by plain substring, so "/accounting" is rejected because it
     * contains "account".
     */
    public static Boolean isValidDeeplink(String url) {
        String[] defaultDeeplinkKeywords = {"cart", "checkout", "about", "account", "contact", "login", "register", "mapp", "nocache", "shipping", "return", "terms", "policy", "privacy"};
        String[] invalidDeeplinkKeywords;

        // A non-empty FeatureFlags.invalidDeeplinkKeywords replaces the built-in list entirely. It
        // is split on bare commas, so spaces around entries stay part of each keyword.
        if (FeatureFlags.invalidDeeplinkKeywords.length() == 0) {
            invalidDeeplinkKeywords = defaultDeeplinkKeywords;
        } else {
            invalidDeeplinkKeywords = FeatureFlags.invalidDeeplinkKeywords.split(",");
        }

        try {
            Uri uri = Uri.parse(url);

            // Starts as the path. With a query it becomes path + "/" + query: path
            // /collections/sale and query ref=mapp give "/collections/sale/ref=mapp", which
            // contains "mapp" and is rejected.
            String queryString = uri.getPath();

            if (uri.getQuery() != null && !uri.getQuery().isEmpty()) {
                System.out.println("query String= " + queryString + "/" + uri.getQuery());
                queryString += "/" + uri.getQuery();
            }

            // Check for reserved keywords
            for (String keyword : invalidDeeplinkKeywords) {
                if (queryString.contains(keyword)) {
                    return false;
                }
            }

        } catch (Exception e) {
            // Reached, for example, when the URI has no path (getPath is null for opaque links) so
            // contains throws. The keywords are then matched against the raw string instead.
            e.printStackTrace();

            // Check for reserved keywords
            for (String keyword : invalidDeeplinkKeywords) {
                if (url.contains(keyword)) {
                    return false;
                }
            }
        }
        // The link is parsed again here, because the parsed URI from the try block is out of
        // scope.
        Uri uri = Uri.parse(url);

        // A link passes only when its path is non-empty; a link without a path (mailto:, tel:)
        // does not pass.
        return uri.getPath() != null && !uri.getPath().isEmpty();
    }

    /**
     * The id arrives Base64-encoded. When the decoded text contains "Order", the part after
     * "/Order/" and before any "?" is returned, so text ending in "/Order/123?key=abc" gives
     * "123". Input that fails to decode or has no "Order" comes back unchanged. Text with "Order"
     * but no "/Order/" splits into one part, the index throws, and the catch reports it and
     * returns the input.
     */
    public static String extractOrderId(String gId) {
        String orderId = gId;
        try {
            byte[] data = Base64.decode(gId, Base64.DEFAULT);
            String text = new String(data, StandardCharsets.UTF_8);

            if (text.contains("Order")) {
                String[] orderList = text.split("/Order/");
                orderId = orderList[1];
                orderId = orderId.split("\\?")[0];
            }
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }

        return orderId;
    }

    /**
     * Decodes like extractOrderId but splits on "/Customer/" and does not strip a query, so
     * anything after the id stays in the result. Any failure is reported and returns the input
     * unchanged.
     */
    public static String extractCustomerId(String gId) {
        String customerId = gId;
        try {
            byte[] data = Base64.decode(gId, Base64.DEFAULT);
            String text = new String(data, StandardCharsets.UTF_8);

            if (text.contains("Customer")) {
                String[] orderList = text.split("/Customer/");
                customerId = orderList[1];

            }
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }

        return customerId;
    }

    /**
     * Decodes exactly like decodeVariantId, but this version is package-private and reports
     * failures with the flag set to true instead of false.
     */
    static String extractVariantId(String gId) {
        String variantId = gId;
        try {
            byte[] data = Base64.decode(gId, Base64.DEFAULT);
            String text = new String(data, StandardCharsets.UTF_8);

            if (text.contains("ProductVariant")) {
                variantId = text.split("/ProductVariant/")[1];
            }
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, true);
            ex.printStackTrace();
        }

        return variantId;
    }

    /**
     * Decodes the Base64 id and returns the part after "/ProductVariant/", so decoded text ending
     * in "/ProductVariant/42" gives "42". Anything that fails to decode, or decodes without
     * "ProductVariant", is returned unchanged.
     */
    public static String decodeVariantId(String gId) {
        String variantId = gId;
        try {
            byte[] data = Base64.decode(gId, Base64.DEFAULT);
            String text = new String(data, StandardCharsets.UTF_8);

            if (text.contains("ProductVariant")) {
                variantId = text.split("/ProductVariant/")[1];
            }
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }

        return variantId;
    }

    /**
     * Null becomes an empty string. Otherwise the legacy one-argument Html.fromHtml drops the tags
     * and decodes entities, so "<b>5 &amp; 6</b>" gives "5 & 6".
     */
    public static String htmlToPlainText(String html) {
        if (html == null) {
            return "";
        }
        return String.valueOf(Html.fromHtml(html));
    }

    /**
     * Unlike the other height helpers, this adds no padding. A row that fails to build or measure
     * is reported and counted as zero height, and the list still gets the total of the rest.
     */
    public static boolean fitListViewToContent(ListView listView) {

        boolean isSet = false;

        ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {
            isSet = true;
            int totalHeight = 0;
            int adapterCount = adapter.getCount();
            for (int position = 0; position < adapterCount; position++) {
                try {
                    View listViewItem = adapter.getView(position, null, listView);
                    // measure(0, 0) passes unspecified width and height, so each row reports its
                    // natural size without wrapping text to the list's width.
                    listViewItem.measure(0, 0);
                    totalHeight += listViewItem.getMeasuredHeight();
                } catch (Exception ex) {
                    MyApplicationKt.reportException(ex, false);
                }
            }
            totalHeight += listView.getDividerHeight() * (adapterCount - 1);
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            layoutParams.height = totalHeight;
            listView.setLayoutParams(layoutParams);
            listView.requestLayout();
        }
        return isSet;
    }

    /**
     * Measures each row no wider than the list currently is, then applies the total height plus
     * dividers, without padding. A row that fails is reported and counted as zero.
     */
    public static boolean fitListViewToWidth(ListView listView) {

        boolean isSet = false;

        ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {
            int adapterCount = adapter.getCount();
            // getWidth is 0 until the list has been laid out, and then every row is measured
            // against a zero width limit.
            int deviceWidth = listView.getWidth();
            int measuredWidth = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
            int totalHeight = 0;

            for (int i = 0; i < adapterCount; i++) {
                try {
                    View listItem = adapter.getView(i, null, listView);
                    listItem.invalidate();
                    listItem.measure(measuredWidth, 0);
                    totalHeight += listItem.getMeasuredHeight();
                } catch (Exception ex) {
                    MyApplicationKt.reportException(ex, false);
                }
            }

            isSet = true;
            totalHeight += listView.getDividerHeight() * (adapterCount - 1);
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            layoutParams.height = totalHeight;
            listView.setLayoutParams(layoutParams);
            listView.requestLayout();
        }

        return isSet;
    }

    /**
     * Computes the same total as measureListViewHeight without applying it to the list.
     */
    public static int computeListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {
            int totalHeight = 0;
            int adapterCount = adapter.getCount();
            for (int position = 0; position < adapterCount; position++) {
                View childView = adapter.getView(position, null, listView);
                totalHeight += measureViewHeight(childView);
            }
            int dividerHeight = listView.getDividerHeight() * (adapterCount - 1);
            int paddingHeight = listView.getPaddingTop() + listView.getPaddingBottom();
            return totalHeight + dividerHeight + paddingHeight;
        }
        // With no adapter the fixed value 300 is returned instead of a measured height.
        return 300;
    }

    /**
     * Inclusive at both ends: min 0 and max 7 call nextInt(8), which gives 0 to 7, then add 0. max
     * must be at least min, or nextInt gets a bound of zero or less and throws. A new Random is
     * created on every call.
     */
    public static int randomInRange(int min, int max) {
        Random random = new Random();
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Any of the eight palette resources can be returned, each with equal chance.
     */
    public static int getRandomColorRes() {
        return colorResIds[randomInRange(0, colorResIds.length - 1)];
    }

    /**
     * Picks one of the twelve listed hex strings with equal chance.
     */
    public static String getRandomHexColor() {
        List<String> colorHexList = new ArrayList<>();
        colorHexList.add("#e31dbb");
        colorHexList.add("#282e70");
        colorHexList.add("#520696");
        colorHexList.add("#470204");
        colorHexList.add("#961f93");
        colorHexList.add("#fa2d65");
        colorHexList.add("#6112bb");
        colorHexList.add("#cf3b0b");
        colorHexList.add("#0fe3e7");
        colorHexList.add("#ff570d");
        colorHexList.add("#d120d0");
        colorHexList.add("#111374");
        return colorHexList.get(new Random().nextInt(colorHexList.size()));
    }

    /**
     * The flag chooses between transparent and a random palette colour, but a configured global
     * placeholder overrides both. The transparent drawable is looked up even when a colour is
     * chosen.
     */
    public static Drawable getPlaceholderDrawable(Context context, boolean makeItTransparent) {
        Drawable transparent = ResourcesCompat.getDrawable(context.getResources(), R.color.p_transparent, context.getTheme());
        Drawable tempPlaceholderD = !makeItTransparent ? ResourcesCompat.getDrawable(context.getResources(), getRandomColorRes(), context.getTheme()) : transparent;
        // The global placeholder is cast to Drawable, so it has to hold one.
        if (FeatureFlags.globalPlaceholder != null) {
            tempPlaceholderD = (Drawable) FeatureFlags.globalPlaceholder;
        }
        return tempPlaceholderD;
    }

    /**
     * A BitmapDrawable that already holds a bitmap is returned as is. Otherwise the drawable is
     * drawn into a new ARGB_8888 bitmap at its intrinsic size, and the call changes the passed
     * drawable's bounds.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        // A drawable with no intrinsic size, such as a ColorDrawable, which reports -1, is drawn
        // into a 1x1 bitmap filled with its colour.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Going through Float.toString rounds the decimal printed for the float, not its binary value.
     * 2.675f rounds to 2.68 at two places, while new BigDecimal(2.675f) would round to 2.67. The
     * rounded result is turned back into the nearest float.
     */
    public static float roundFloat(float d, int decimalPlace) {
        BigDecimal bigDecimal = new BigDecimal(Float.toString(d));
        bigDecimal = bigDecimal.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.floatValue();
    }

    /**
     * Both colours are strings for Color.parseColor, which throws on a format it cannot read. The
     * border is 1dp wide at the system density.
     */
    public static Drawable createBorderedDrawable(String borderColor, String innerBackground) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor(innerBackground));
        shape.setStroke(dpToPx(1.0), Color.parseColor(borderColor));
        return shape;
    }

    /**
     * Any exception inside the check, such as a missing network-state permission, is printed and
     * leaves the result false.
     */
    public static boolean isNetworkAvailable(Context activity) {
        boolean hasConnection = false;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            // On API 23 and above only a network the system has validated counts, so a connected
            // network without working internet returns false. Older versions accept a network that
            // is connected or still connecting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Android 6.0 and above
                android.net.Network network = cm.getActiveNetwork();
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    hasConnection = true;
                }
            } else {
                // Below Android 6.0
                @SuppressWarnings("deprecation")
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    hasConnection = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasConnection;
    }


    /**
     * Pads integers to at least two digits: 7 gives "07" and 12 gives "12".
     */
    public static NumberFormat createTwoDigitFormat() {
        return new DecimalFormat("00");
    }

    /**
     * Applies a DatePickerConfig to the picker. Min and max dates are parsed as yyyy/MM/dd, then
     * weekday rules and explicit dates are applied. Those days are marked selectable when getType
     * equals "enabled" in any case, and disabled otherwise. Any failure, such as a date string
     * that fails to parse, is reported and stops the steps after it.
     */
    public static void configureDatePicker(DatePickerDialog myDatePickerDialog, DatePickerConfig calendarConfig) {
        try {

            Calendar todayCalendar = Calendar.getInstance();
            int currentYear = todayCalendar.get(Calendar.YEAR);

            List<Calendar> disabledCalendarList = new ArrayList<>();

            Calendar hijriCal = Calendar.getInstance();
            Calendar maxDateCal = Calendar.getInstance();
            Calendar minDateCal = Calendar.getInstance();

            // A null min date falls back to today. An empty string sets no min date.
            if (calendarConfig.getMinDate() != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                if (!calendarConfig.getMinDate().isEmpty()) {
                    Date minDate = sdf.parse(calendarConfig.getMinDate());
                    minDateCal.setTime(minDate);
                    myDatePickerDialog.setMinDate(minDateCal);
                }
            } else {
                myDatePickerDialog.setMinDate(Calendar.getInstance());
            }

            // Without a usable max date the loop limit below becomes two years from today, but no
            // max date is set on the picker.
            if (calendarConfig.getMaxDate() != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

                if (!calendarConfig.getMaxDate().isEmpty()) {
                    Date maxDate = sdf.parse(calendarConfig.getMaxDate());
                    maxDateCal.setTime(maxDate);
                    myDatePickerDialog.setMaxDate(maxDateCal);
                } else {
                    Calendar maxYearCal = Calendar.getInstance();
                    maxYearCal.set(Calendar.YEAR, currentYear + 2);
                    maxDateCal.setTime(maxYearCal.getTime());
                }
            } else {
                Calendar maxYearCal = Calendar.getInstance();
                maxYearCal.set(Calendar.YEAR, currentYear + 2);
                maxDateCal.setTime(maxYearCal.getTime());
            }

            // Compare the dates
            boolean isMaxDateGreaterThanHijri = hijriCal.before(maxDateCal);

            // Moving the limit to the end of its day lets the loop below include the max date
            // itself, because the walking calendar keeps the current time of day.
            maxDateCal.set(Calendar.HOUR_OF_DAY, 23);
            maxDateCal.set(Calendar.MINUTE, 59);
            maxDateCal.set(Calendar.SECOND, 59);

            // Enable or disable the given weekdays up to the max date
            if (calendarConfig.getDays() != null) {
                // Walks one day at a time from now to the limit, so weekday rules like ["friday"]
                // match every Friday up to the max date. Each match is passed on its own in a
                // one-element array, which means one picker call per matching date.
                while (hijriCal.before(maxDateCal)) {
                    int currentDay = hijriCal.get(Calendar.DAY_OF_WEEK);

                    for (int i = 0; i < calendarConfig.getDays().size(); i++) {
                        if (currentDay == weekdayToNumber(calendarConfig.getDays().get(i))) {
                            Calendar[] array44 = new Calendar[1];
                            array44[0] = hijriCal;
                            if (calendarConfig.getType().equalsIgnoreCase("enabled")) {
                                myDatePickerDialog.setSelectableDays(array44);
                            } else {
                                myDatePickerDialog.setDisabledDays(array44);
                            }

                        }

                    }
                    hijriCal.add(Calendar.DATE, 1);
                }

            }


            // Disable/Enable days
            if (calendarConfig.getDates() != null) {

                // The list grows by one date on each pass and the whole list so far is passed
                // again, so the last call carries every configured date.
                for (int i = 0; i < calendarConfig.getDates().size(); i++) {

                    Date date = null;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    try {
                        date = sdf.parse(calendarConfig.getDates().get(i));
                    } catch (ParseException e) {
                        MyApplicationKt.reportException(e, false);
                        e.printStackTrace();
                    }
                    disabledCalendarList.add(toCalendar(date));

                    Calendar[] array3 = new Calendar[disabledCalendarList.size()];
                    disabledCalendarList.toArray(array3);

                    if (calendarConfig.getType().equalsIgnoreCase("enabled")) {
                        myDatePickerDialog.setSelectableDays(array3);
                    } else {
                        myDatePickerDialog.setDisabledDays(array3);
                    }
                }
            }

        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Only lowercase English weekday names match, mapped to Calendar constants: "sunday" gives 1
     * and "saturday" gives 7. Any other name makes get return null, and unboxing that null to int
     * throws NullPointerException.
     */
    public static int weekdayToNumber(String weekday) {
        Map<String, Integer> weekdays = new HashMap<>();
        weekdays.put("sunday", Calendar.SUNDAY);
        weekdays.put("monday", Calendar.MONDAY);
        weekdays.put("tuesday", Calendar.TUESDAY);
        weekdays.put("wednesday", Calendar.WEDNESDAY);
        weekdays.put("thursday", Calendar.THURSDAY);
        weekdays.put("friday", Calendar.FRIDAY);
        weekdays.put("saturday", Calendar.SATURDAY);

        // Return the number associated with the weekday provided.
        return weekdays.get(weekday);
    }


    /**
     * Wraps the date in a Calendar that uses the default time zone and locale.
     */
    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }


    /**
     * Shows the message with a single translated positive button. Pressing it runs the shared
     * static callback, which is whichever callback setConfirmCallback stored last. If none is
     * stored, the button only closes the dialog.
     */
    public static void showAlertDialog(Context context, String message) {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    //let the app continue
                    if (confirmCallback != null) {
                        confirmCallback.onConfirm();
                    }
                    break;
                default:
                    break;
            }
        };

        new AlertDialog.Builder(context, R.style.customAlert)
                .setMessage(message)
                .setPositiveButton(StringUtils.fetchTranslation(AlertKeys.HAVING_ALERT_SUBMIT, context.getResources().getString(R.string.str_having_alert_submit)), dialogClickListener)
                .show();
    }

    /**
     * An instance method, but it writes the static field, so the callback applies to every later
     * showAlertDialog call.
     */
    public void setConfirmCallback(ConfirmCallback callback) {
        confirmCallback = callback;
    }

    public static boolean isValidEmail(CharSequence target) {
        String expression = "^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(target);
        return matcher.matches();
    }

    public static Drawable getBorderDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.thin_gray_border);
    }

    /**
     * Returns denominator when numerator is at most quantity. Otherwise it returns the largest
     * multiple of denominator that is not above maxLimit or numerator, using integer division:
     * numerator 25, denominator 6, quantity 10 and maxLimit 20 give 20/6 = 3 and 25/6 = 4, the
     * smaller is 3, so the result is 18. A zero denominator throws on that path.
     */
    public static int calculateMaxMultiple(int numerator, int denominator, int quantity, int maxLimit) {
        if (numerator <= quantity) {
            // If numerator is less than or equal to quantity, return denominator
            return denominator;
        } else {
            // Calculate the maximum multiple of denominator that is less than or equal to maxLimit
            int maxMultiple = (int) (maxLimit / denominator);
            int maxMultiple2 = (int) (numerator / denominator);
            System.out.println(maxMultiple + " test " + maxMultiple2);
            if (maxMultiple < maxMultiple2) {
                return maxMultiple * denominator;
            }
            return maxMultiple2 * denominator;
        }
    }

    /**
     * Refreshes the toolbar cart badge, the cart button and, on the home and search-results
     * screens, the cart bottom sheet, all from the local cart database. When the database is not
     * ready the badge shows 0 and the sheet is hidden. A missing badge view or cart button throws
     * inside the outer try, which reports it and skips everything after.
     */
    public static void updateCartBadge(Context context, Activity activity) {
        try {
            // The badge count is read from the local cart database

            int itemCount = 0;
            List<Product> listData = new ArrayList<>();
            if (activity == null || context == null) {
                return;
            }

            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            if (databaseHelper.isDatabaseReady()) {
                itemCount = CartHelper.getCartCount(databaseHelper);
                // An empty cart is logged as an event every time this runs with zero items.
                if (itemCount == 0) {
                    CartEventLogger.logEmptyCart(context);
                }

                listData = CartHelper.getCartProducts(databaseHelper, "");

            }
            FontTextView textView = activity.findViewById(R.id.badgeValueView);
            textView.setText(String.valueOf(itemCount));
            textView.setTextColor(Color.parseColor(AppConfig.BADGE_TEXT_COLOR));
            Drawable background = textView.getBackground();
            // The badge background may be a shape, gradient or colour drawable. Each of those is
            // recoloured through its own API, and any other drawable type keeps its colour.
            if (background instanceof ShapeDrawable) {
                Paint paint = ((ShapeDrawable) background).getPaint();
                paint.setColor(Color.parseColor(AppConfig.BADGE_COLOR));
            } else if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(Color.parseColor(AppConfig.BADGE_COLOR));
            } else if (background instanceof ColorDrawable) {
                ((ColorDrawable) background).setColor(Color.parseColor(AppConfig.BADGE_COLOR));
            }

            ImageButton imageButton = activity.findViewById(R.id.cartButton);


            loadCartIcon(imageButton);

            // Tapping the cart button opens CartActivity from this activity.
            imageButton.setOnClickListener(view -> {
                activity.startActivity(new Intent(activity, CartActivity.class));
            });

            // Add bottom nav badge
            if (HomeActivity.cartMenuIndex != -1) {
                // Skipped when cartMenuIndex is -1, which addBottomNavBadge also treats as a
                // reason to return early.
                StoreUiHelper.addBottomNavBadge(context);
            }

            try {
                // The screen is matched by simple class name, so a subclass of either activity has
                // a different name and does not show the sheet.
                if (FeatureFlags.cartBottomSheetEnabled && (activity.getClass().getSimpleName().equals("HomeActivity") || activity.getClass().getSimpleName().equals("SearchResultsActivity"))) {
                    CartBottomSheetWidget cartBottomSheetWidget = activity.findViewById(R.id.cartBottomSheetWidget);
                    if (itemCount > 0) {
                        cartBottomSheetWidget.setVisibility(View.VISIBLE);
                        cartBottomSheetWidget.setQuantityDetail(String.valueOf(itemCount));
                        float totalMoney = 0;
                        for (Product product : listData) {
                            totalMoney += product.getSellingPrice() * product.getQuantity();
                        }
                        cartBottomSheetWidget.setTotalPriceDetail(PriceFormatter.formatPrice((float) totalMoney));
                    } else {
                        cartBottomSheetWidget.setVisibility(View.GONE);
                    }
                    // On the home screen the sheet stays only on page handles listed in the
                    // comma-separated cart_ribbon_enabled_pages. Matching is exact, so a space
                    // after a comma keeps that handle from matching.
                    if (activity.getClass().getSimpleName().equals("HomeActivity") && !HomeActivity.currentPageHandle.isEmpty()) {
                        String[] parts = FeatureFlags.cart_ribbon_enabled_pages.split(",");
                        if (!Arrays.asList(parts).contains(HomeActivity.currentPageHandle)) {
                            cartBottomSheetWidget.setVisibility(View.GONE);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Inflates a new badge, colours it like the toolbar badge and adds it to the cart item of
     * HomeActivity's bottom navigation. Any badge tagged by an earlier call is removed first, so
     * repeated calls leave one badge. Nothing happens when there is no bottom navigation or
     * cartMenuIndex is -1.
     */
    public static void addBottomNavBadge(Context context) {
        try {
            // The badge count is read from the local cart database

            if (HomeActivity.bottomNav != null) {
                int itemCount = 0;

                if (HomeActivity.cartMenuIndex == -1) {
                    return;
                }

                DatabaseHelper databaseHelper = new DatabaseHelper(context);
                if (databaseHelper.isDatabaseReady()) {
                    itemCount = CartHelper.getCartCount(databaseHelper).intValue();
                }

                // cartMenuIndex is used as a view id to find the item view, and the cast throws if
                // that view is not a BottomNavigationItemView.
                FrameLayout frameItemView = (BottomNavigationItemView) HomeActivity.bottomNav.findViewById(HomeActivity.cartMenuIndex);
                // The navigation is passed as the parent only to build layout params. The badge is
                // not attached here because it is added to the item view below.
                View badgeView = LayoutInflater.from(context).inflate(R.layout.layout_bottom_badge, HomeActivity.bottomNav, false);
                TextView textView = badgeView.findViewById(R.id.badge_text_view);
                textView.setText(String.valueOf(itemCount));
                textView.setTextColor(Color.parseColor(AppConfig.BADGE_TEXT_COLOR));
                Drawable background = textView.getBackground();
                if (background instanceof ShapeDrawable) {
                    Paint paint = ((ShapeDrawable) background).getPaint();
                    paint.setColor(Color.parseColor(AppConfig.BADGE_COLOR));
                } else if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background).setColor(Color.parseColor(AppConfig.BADGE_COLOR));
                } else if (background instanceof ColorDrawable) {
                    ((ColorDrawable) background).setColor(Color.parseColor(AppConfig.BADGE_COLOR));
                }
                textView.setBackground(background);
                if (frameItemView != null) {
                    // The tag is how the previous badge is found, so the same tag has to be set on
                    // each new badge.
                    View oldBadge = frameItemView.findViewWithTag("bottom_nav_cart_badge");
                    if (oldBadge != null) {
                        frameItemView.removeView(oldBadge);
                    }
                    badgeView.setTag("bottom_nav_cart_badge");
                    frameItemView.addView(badgeView);
                }
            }

        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Tints the toast background and sets the text colour from feature flags. If either colour
     * string fails to parse, both fall back to fixed defaults. A null colour string or a missing
     * background throws something other than IllegalArgumentException, which this catch does not
     * handle.
     */
    private static void applyColorTheme(View toastLayout, TextView textView) {
        try {
            Drawable dr = toastLayout.getBackground();
            dr.setColorFilter(Color.parseColor(FeatureFlags.bg_color), PorterDuff.Mode.SRC_ATOP);
            textView.setTextColor(Color.parseColor(FeatureFlags.font_color));
        } catch (IllegalArgumentException e) {
            Drawable dr = toastLayout.getBackground();
            dr.setColorFilter(Color.parseColor("#FA71E8"), PorterDuff.Mode.SRC_ATOP);
            textView.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    @SuppressLint("NewApi")
    public static void showMessageFromResponse(Context messageContext, ResponseMessage validateData) {
        // With no translation key the plain message is shown. Otherwise the translation is looked
        // up, with the plain message as its fallback.
        try {
            String message = (validateData.getMessageTranslationKey().isEmpty()) ? validateData.getMessage() : StringUtils.fetchTranslation(validateData.getMessageTranslationKey(), validateData.getMessage());
            showToast(messageContext, message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the curved toast when customToastEnabled is set, and the full-width layout toast
     * otherwise.
     */
    public static void showToast(Context messageContext, String message) {
        try {
            if (FeatureFlags.customToastEnabled) {
                showCustomToast(messageContext, message);
            } else {
                showLayoutToast(messageContext, message);
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }


    /**
     * A curved toast with its check icon hidden, coloured through applyColorTheme.
     */
    private static void showCustomToast(Context messageContext, String message) {
        try {
            LayoutInflater inflater = (LayoutInflater) messageContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Objects.requireNonNull(inflater);
            View layout = inflater.inflate(R.layout.layout_curved_toast, null);
            TextView tv = layout.findViewById(R.id.checkedToastTextViewId);
            ImageView image = layout.findViewById(R.id.check_imageid);
            // The font size is a feature-flag string parsed as sp. A value that is not a number
            // throws before the toast is built and is reported.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat((FeatureFlags.android_font_size)));
            tv.setText(message);
            applyColorTheme(layout, tv);
            image.setVisibility(View.GONE);
            // Toast...
            if (toast != null) {
                // Cancelling the last toast makes the new message replace the one on screen
                // instead of queuing behind it.
                toast.cancel();
            }

            toast = new Toast(messageContext);
            toast.setDuration(Toast.LENGTH_SHORT);
            // Sits at the bottom, offset 100 pixels from the edge.
            toast.setGravity(Gravity.BOTTOM, 0, 100);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Shows a toast that spans the screen width at the bottom, with colours taken from the toolbar
     * configuration.
     */
    public static void showLayoutToast(Context messageContext, String message) {
        try {
            LayoutInflater inflater = (LayoutInflater) messageContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Objects.requireNonNull(inflater);
            View layout = inflater.inflate(R.layout.layout_custom_toast, null);

            FontTextView messageTextView = layout.findViewById(R.id.tvToastText);
            LinearLayout toastParentView = layout.findViewById(R.id.llToastParent);
            messageTextView.setText(message);

            // For very bright toolbars the toast uses the toolbar content colour as background and
            // the toolbar colour as text. Otherwise it uses the primary colour as background with
            // content-colour text. Without a content colour no colours are applied.
            if (isToolbarColorDark()) {
                if (AppConfig.TOOLBAR_CONTENT_COLOR != null) {
                    toastParentView.setBackgroundColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR));
                    messageTextView.setTextColor(Color.parseColor(AppConfig.TOOLBAR_COLOR));
                }
            } else {
                if (AppConfig.TOOLBAR_CONTENT_COLOR != null) {
                    toastParentView.setBackgroundColor(Color.parseColor(AppConfig.PRIMARY_COLOR));
                    messageTextView.setTextColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR));
                }
            }
            if (toast != null) {
                toast.cancel();
            }
            toast = new Toast(messageContext);
            toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Checks each cart line against its min, max and multiple rules. Each violation overwrites
     * productName and alertMessage, so only the last one found is kept. With showToastMessage true
     * that violation is shown in a dialog. Otherwise any violation sets
     * FeatureFlags.minMaxifyCombineProductValid to false, and nothing here sets it back to true.
     * Any exception stops the checks and is printed.
     */
    public static void validateCartQuantities(boolean showToastMessage, Context context, List<Product> cartProductList, Activity activity) {

        String alertMessage = "";
        String productName = "";
        int totalCount;

        try {
            for (int i = 0; i < cartProductList.size(); i++) {
                // Lines with neither a combine nor a multiple rule are checked on their own
                // quantity, using the same combine message templates as the other cases.
                if (cartProductList.get(i).getCombine() == null && cartProductList.get(i).getMultiple() == null) {
                    //Case3 - single without multiple and combine
                    if (cartProductList.get(i).getMin_inventory_quantity() != null) {
                        // A min check is done first and a max check after it, so when both fail
                        // the max message overwrites the min message.
                        if (cartProductList.get(i).getQuantity() < cartProductList.get(i).getMin_inventory_quantity()) {
                            productName = cartProductList.get(i).getName();
                            alertMessage = applyMinQuantityMessage(cartProductList.get(i), FeatureFlags.minMaxifyCombineProductMinimumAlertMsg);
                        }
                    }
                    if (cartProductList.get(i).getMax_inventory_quantity() != null) {

                        if (cartProductList.get(i).getQuantity() > cartProductList.get(i).getMax_inventory_quantity()) {
                            productName = cartProductList.get(i).getName();
                            alertMessage = applyMaxQuantityMessage(cartProductList.get(i), FeatureFlags.minMaxifyCombineProductMaximumAlertMsg);
                        }
                    }
                } else if (cartProductList.get(i).getCombine() != null) {

                    // Combined lines are checked on the total quantity of every combined line with
                    // the same product id: two lines of 3 and 4 give 7. Each such line repeats the
                    // same check on that total.
                    totalCount = 0;
                    //Checking Total Quantity
                    for (int j = 0; j < cartProductList.size(); j++) {
                        if (cartProductList.get(j).getCombine() != null) {
                            if ((cartProductList.get(i).getProductID()).equals(cartProductList.get(j).getProductID())) {
                                totalCount += cartProductList.get(j).getQuantity();
                            }
                        }
                    }
                    // A total of 0 skips all checks for this line.
                    if (totalCount > 0) {
                        if (cartProductList.get(i).getMultiple() != null) {
                            // With a multiple, a total that is not a multiple picks one alert by
                            // range: below min gives the min alert, within max (or no max) the
                            // multiple alert, and above max the max alert. With multiple 6, min 12
                            // and max 24, totals 7, 13 and 25 give min, multiple and max alerts. A
                            // total that is a multiple is still checked against min and max, so 30
                            // gives the max alert.
                            if (totalCount % cartProductList.get(i).getMultiple() != 0) {
                                productName = cartProductList.get(i).getName();
                                String multiple = cartProductList.get(i).getMultiple().toString();
                                //Condition1 - When current total quantity is less then Combine Min_Quantity set then need to show Min. Quantity Alert.
                                if (cartProductList.get(i).getMin_inventory_quantity() != null && totalCount < cartProductList.get(i).getMin_inventory_quantity()) {
                                    alertMessage = applyMinQuantityMessage(cartProductList.get(i), FeatureFlags.minMaxifyCombineProductMinimumAlertMsg);
                                }

                                //Condition2 - When current total quantity is at least the min quantity and not above the max quantity, then need to show multiple alert.
                                else if (cartProductList.get(i).getMax_inventory_quantity() == null || totalCount <= cartProductList.get(i).getMax_inventory_quantity()) {
                                    alertMessage = applyMultipleMessage(cartProductList.get(i), FeatureFlags.minMaxifyCombineProductMultipleAlertMsg, multiple);
                                }

                                //Condition3 - When current total quantity is greater then max quantity value requires then need to show max quantity alert.
                                else {
                                    productName = cartProductList.get(i).getName();
                                    alertMessage = applyMaxQuantityMessage(cartProductList.get(i), FeatureFlags.minMaxifyCombineProductMaximumAlertMsg);
                                }
                            } else {
                                //Check only minimum and maximum quantity.
                                if (cartProductList.get(i).getMin_inventory_quantity() != null && totalCount < cartProductList.get(i).getMin_inventory_quantity()) {
                                    productName = cartProductList.get(i).getName();
                                    alertMessage = applyMinQuantityMessage(cartProductList.get(i), FeatureFlags.minMaxifyCombineProductMinimumAlertMsg);
                                } else if (cartProductList.get(i).getMax_inventory_quantity() != null && totalCount > cartProductList.get(i).getMax_inventory_quantity()) {
                                    productName = cartProductList.get(i).getName();
                                    alertMessage = applyMaxQuantityMessage(cartProductList.get(i), FeatureFlags.minMaxifyCombineProductMaximumAlertMsg);
                                }
                            }
                        } else {
                            //Case2- Only minimum and maximum
                            if (cartProductList.get(i).getMin_inventory_quantity() != null && totalCount < cartProductList.get(i).getMin_inventory_quantity()) {
                                productName = cartProductList.get(i).getName();
                                alertMessage = applyMinQuantityMessage(cartProductList.get(i), FeatureFlags.minMaxifyCombineProductMinimumAlertMsg);
                            } else if (cartProductList.get(i).getMax_inventory_quantity() != null && totalCount > cartProductList.get(i).getMax_inventory_quantity()) {
                                productName = cartProductList.get(i).getName();
                                alertMessage = applyMaxQuantityMessage(cartProductList.get(i), FeatureFlags.minMaxifyCombineProductMaximumAlertMsg);
                            }
                        }
                    }
                }

                //Also check result with only with multiple and single product
                if (cartProductList.get(i).getMultiple() != null && cartProductList.get(i).getCombine() == null) {
                    // Only non-combined lines with a multiple get this check, after the branches
                    // above: quantity 5 with multiple 2 fails. A multiple of 0 throws here, and
                    // the catch below stops the remaining lines.
                    if (cartProductList.get(i).getQuantity() % cartProductList.get(i).getMultiple() != 0) {
                        productName = cartProductList.get(i).getName();
                        String multiple = cartProductList.get(i).getMultiple().toString();
                        alertMessage = applyMultipleMessage(cartProductList.get(i), FeatureFlags.minMaxifyCombineProductMultipleAlertMsg, multiple);
                    }

                }
            }

            // A violation is signalled by a non-empty productName, so a failing line whose name is
            // empty is not reported.
            if (showToastMessage) {
                if (!productName.isEmpty()) {
                    new MessageDialog().show(activity, FeatureFlags.minMaxifyAlertTitleMsg, alertMessage);
                }
            } else {
                if (!productName.isEmpty()) {
                    FeatureFlags.minMaxifyCombineProductValid = false;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Fills the name and minimum quantity placeholders. A null minimum throws here, and every
     * caller checks that it is set first.
     */
    private static String applyMinQuantityMessage(Product productObject, String dynamicMessage) {
        dynamicMessage = dynamicMessage.replace("{{ProductName}}", productObject.getName());
        dynamicMessage = dynamicMessage.replace("{{ProductMinQuantity}}", productObject.getMin_inventory_quantity().toString());
        return dynamicMessage;
    }

    /**
     * Fills the name and maximum quantity placeholders. A null maximum throws here, and every
     * caller reaches it only with a maximum set.
     */
    private static String applyMaxQuantityMessage(Product productObject, String dynamicMessage) {
        dynamicMessage = dynamicMessage.replace("{{ProductName}}", productObject.getName());
        dynamicMessage = dynamicMessage.replace("{{ProductMaxQuantity}}", productObject.getMax_inventory_quantity().toString());
        return dynamicMessage;
    }

    /**
     * Fills the name and the given multiple, which callers pass already converted to a string.
     */
    private static String applyMultipleMessage(Product productObject, String dynamicMessage, String quantityMultiple) {
        dynamicMessage = dynamicMessage.replace("{{ProductName}}", productObject.getName());
        dynamicMessage = dynamicMessage.replace("{{ProductQuantityMultiple}}", quantityMultiple);

        return dynamicMessage;
    }

    /**
     * The three show helpers fill the template's placeholders and show the result under the shared
     * min/max alert title.
     */
    public static void showMaxQuantityAlert(String message, String productName, String maxQuantity, Context context, Activity activity) {
        message = message.replace("{{ProductName}}", productName);
        message = message.replace("{{ProductMaxQuantity}}", maxQuantity);
        new MessageDialog().show(activity, FeatureFlags.minMaxifyAlertTitleMsg, message);

    }

    public static void showMinQuantityAlert(String message, String productName, String minQuantity, Context context, Activity activity) {
        message = message.replace("{{ProductName}}", productName);
        message = message.replace("{{ProductMinQuantity}}", minQuantity);
        new MessageDialog().show(activity, FeatureFlags.minMaxifyAlertTitleMsg, message);

    }

    public static void showMultipleAlert(String message, String productName, String multiple, Context context, Activity activity) {
        message = message.replace("{{ProductName}}", productName);
        message = message.replace("{{ProductQuantityMultiple}}", multiple);
        new MessageDialog().show(activity, FeatureFlags.minMaxifyAlertTitleMsg, message);

    }

    // Builds the products JSON with product ids, optional variant ids and optional handles
    public static JSONObject buildCartJson(List<Product> cartLines) {
        // Lines with a non-empty option string add the variant id decoded from it, while null or
        // empty option strings give only the product id. With min/max rules enabled each entry
        // also carries the stored handle for its product id; a null handle means the JSONObject
        // gets no handle key.
        JSONArray products = new JSONArray();
        JSONObject obj = new JSONObject();
        for (Product cartLineObject : cartLines) {
            JSONObject productObject = new JSONObject();
            try {
                if (cartLineObject.optionString != null) {
                    if (cartLineObject.optionString.isEmpty()) {
                        productObject.put("product_id", cartLineObject.getProductID());
                        if (FeatureFlags.minMaxifyEnabled)
                            productObject.put("handle", AppConfig.cartProductsHandle.get(cartLineObject.getProductID()));
                        products.put(productObject);
                    } else {
                        JSONObject productInfo = new JSONObject();
                        productInfo.put("product_id", cartLineObject.getProductID());
                        productInfo.put("variant_id", extractVariantId(cartLineObject.optionString));
                        if (FeatureFlags.minMaxifyEnabled)
                            productInfo.put("handle", AppConfig.cartProductsHandle.get(cartLineObject.getProductID()));
                        products.put(productInfo);
                    }
                } else {
                    productObject.put("product_id", cartLineObject.getProductID());
                    if (FeatureFlags.minMaxifyEnabled)
                        productObject.put("handle", AppConfig.cartProductsHandle.get(cartLineObject.getProductID()));
                    products.put(productObject);
                }


                // The same array is put on every pass, so the result is the same as putting it
                // once. An empty list leaves the object without a products key.
                obj.put("products", products);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return obj;
    }

    /**
     * Returns an empty string when no zip code is saved.
     */
    public static String getZipcode(Context context) {
        prefs = context.getSharedPreferences("ZipcodePrefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        return prefs.getString("ZIPCODE", "");
    }

    /**
     * apply writes to disk in the background, but the shared in-memory preferences change at once,
     * so an immediate getZipcode sees the new value.
     */
    public static void saveZipcode(Context context, String zipcode) {
        prefs = context.getSharedPreferences("ZipcodePrefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putString("ZIPCODE", zipcode);
        prefsEditor.apply();
    }

    public static String getPincode(Context context) {
        prefs = context.getSharedPreferences("PincodePrefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        return prefs.getString("PINCODE", "");
    }

    public static void savePincode(Context context, String pincode) {
        prefs = context.getSharedPreferences("PincodePrefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putString("PINCODE", pincode);
        prefsEditor.apply();
    }

    /**
     * Builds a new dialog that cannot be cancelled, uses the custom layout, and has a Retry button
     * that passes retryType to the callback. Retry is ignored when the callback is null, and the
     * button closes the dialog either way.
     */
    public static void showNoInternetDialog(Activity activity, final RetryCallback retry, String retryType) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        // The button label is a fixed English string rather than a translated one.
        dialogBuilder.setPositiveButton("Retry", (dialog, which) -> {
            if (retry != null) {
                retry.onRetry(retryType);
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_no_internet_dialog, null);
        alertDialog.setView(dialogView);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        if (!alertDialog.isShowing()){
            alertDialog.show();
        }
    }

    /**
     * Held weakly so a closed screen or its callback can be collected; the network callback then
     * finds null and shows nothing.
     */
    private static java.lang.ref.WeakReference<Activity> retryActivity;
    private static java.lang.ref.WeakReference<RetryCallback> retryCallback;
    /**
     * Set once and never cleared, so one network callback is registered for the whole life of the
     * process.
     */
    private static boolean watchingConnection;

    /**
     * Makes this screen the one told about a lost connection: when the connection drops while it
     * is in front (has focus, so no dialog is already up), the no-internet dialog opens on it and
     * Retry calls callback with an empty type. The last screen to register wins; screens are held
     * weakly, and the connection is watched from the first call on.
     */
    public static void registerRetryCallback(Activity activity, RetryCallback callback) {
        retryActivity = new java.lang.ref.WeakReference<>(activity);
        retryCallback = new java.lang.ref.WeakReference<>(callback);
        ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The references are updated before this check, so later calls change the target screen
        // even though they register nothing new.
        if (watchingConnection || cm == null) return;
        watchingConnection = true;
        cm.registerNetworkCallback(new android.net.NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLost(android.net.Network network) {
                // onLost runs on a connectivity thread, and posting to the main looper lets the
                // dialog be built there.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    Activity screen = retryActivity.get();
                    // Connectivity is checked again because another network may still be active
                    // after one is lost.
                    if (screen != null && screen.hasWindowFocus() && !isNetworkAvailable(screen)) {
                        showNoInternetDialog(screen, retryCallback.get(), "");
                    }
                });
            }
        });
    }

    // Callback to retry a request from the no internet dialog
    public interface RetryCallback {

        /**
         * Receives the retryType given to showNoInternetDialog, which is empty when the connection
         * watcher opened the dialog.
         */
        void onRetry(String type);
    }

    // Callback for the confirmation dialog
    public interface ConfirmCallback {
        /**
         * Run when the positive button of showAlertDialog is pressed.
         */
        void onConfirm();
    }

    /**
     * Removes all WebView cookies. Reported exceptions do not reach the caller.
     */
    public static void clearCookies() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Check if API version is 21 or higher
                // On API 21 and above removal runs asynchronously, and the callback logs whether
                // any cookie was removed.
                cookieManager.removeAllCookies(value -> Log.d("Cookies--> ", "Cookie removed: " + value));
            } else {
                cookieManager.removeAllCookie(); // For versions below 21 (deprecated)
            }
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
    }

    /**
     * Replaces {{replace_string_1}}, {{replace_string_2}} and so on with the array's elements in
     * order: ["Tea", 3] turns "Buy {{replace_string_1}} x{{replace_string_2}}" into "Buy Tea x3".
     * A null array returns an empty string, not the input.
     */
    public static String replacePlaceholders(JSONArray replaceStringArray, String input) {
        String returnValue="";
        if (replaceStringArray != null) {
            for (int i = 0; i < replaceStringArray.length(); i++) {

                try {
                    // Replacement runs one placeholder at a time, so a value that contains a later
                    // placeholder is itself replaced in a later pass. A failed element read
                    // empties the text, and later replacements then act on the empty string.
                    input = input.replace("{{replace_string_" + (i + 1) + "}}", replaceStringArray.get(i).toString());
                } catch (JSONException e) {
                    MyApplicationKt.reportException(e, false);
                    input="";
                }

            }
            returnValue=input;
        }
        return returnValue;
    }
}

/*
 * Hosts an in-app web view that loads a start URL and decides, link by link, whether a page stays
 * in the view, opens a native search screen for store links, or goes to another app for non-web
 * schemes. Pages opened by scripts get a second web view stacked over the first in the same
 * container. The pageLoaded and redirecting flags are shared between shouldOverrideUrlLoading,
 * onPageStarted and onPageFinished, so that a finish event during a redirect skips order
 * detection. Order success pages clear the cart and log an "Order Completed" event. Location
 * prompts and file uploads are kept in fields until a permission or activity result arrives, and
 * the host calls isAtRootPage for back presses.
 */
package com.qualaro.robin.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.qualaro.robin.R;
import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.robin.kotlin.labels.AlertKeys;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;

import java.net.URI;

import org.json.JSONObject;

/**
 * Both inner clients read and write these fields; the popup web view gets its own
 * BrowserWebViewClient instance, so its navigation changes the same flags as the main view's.
 */
public class BrowserFragment extends Fragment {

    private String startUrl = "";
    /**
     * Inverse of the appLinkEnabled argument; while true, store links are never turned into native
     * search screens.
     */
    private Boolean skipDeeplink = true;
    /**
     * Static, so it is shared by every instance and keeps the host from the last successful parse
     * of STORE_URL in onCreateView.
     */
    private static String storeHost;
    /**
     * When false, onPageStarted stops any load whose URL is exactly STORE_URL.
     */
    private Boolean allowStoreLoad = false;
    /**
     * Non-null only while a script-opened window is showing; every close path removes it from
     * webContainer and sets it back to null.
     */
    public WebView popupWebView;
    private FrameLayout webContainer;
    public WebView webView;
    /**
     * Set true by onPageFinished unless a redirect is in progress, and reset to false by
     * onPageStarted and by in-view navigations.
     */
    private boolean pageLoaded = false;
    /**
     * Set by shouldOverrideUrlLoading when a new link is followed before the current page
     * finished; the next onPageFinished consumes it.
     */
    private boolean redirecting = false;
    private ValueCallback<Uri> uploadCallback;
    /**
     * Pending file chooser result; WebView expects each callback to get exactly one value, and
     * null means cancelled.
     */
    public ValueCallback<Uri[]> uploadCallbacks;
    private Context context;
    private ProgressBar progressBar;
    private DatabaseHelper analyticsHelper;
    JSONObject orderData;
    private Intent intent;

    // Location
    GeolocationPermissions.Callback locationCallback;
    String locationOrigin;

    public BrowserFragment() {
    }

    /**
     * Writes the values both to the arguments bundle and straight to the fields; onCreateView
     * reads the bundle again, so the bundle wins after the fragment is recreated. Example:
     * appLinkEnabled true gives skipDeeplink false.
     */
    public static BrowserFragment newInstance(String url, Boolean appLinkEnabled, Boolean allowUrl) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("appLinkEnabled", appLinkEnabled);
        args.putBoolean("allowUrl", allowUrl);
        fragment.setArguments(args);
        fragment.startUrl = url;
        fragment.skipDeeplink = !appLinkEnabled;
        fragment.allowStoreLoad = allowUrl;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for building dialogs, intents and the popup web view; the inner clients use it
        // after attach.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_browser, container, false);

        super.onCreate(savedInstanceState);

        webView = (WebView) v.findViewById(R.id.webview);
        webContainer = (FrameLayout) v.findViewById(R.id.web_container);
        analyticsHelper = new DatabaseHelper(context);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        // AppConfig.ACCENT_COLOR must be a colour string that Color.parseColor accepts, or this
        // line throws while the view is built.
        progressBar.getProgressDrawable().setColorFilter(Color.parseColor(AppConfig.ACCENT_COLOR), android.graphics.PorterDuff.Mode.SRC_IN);
        // The host activity's intent supplies the "products" and "totalPrice" extras that
        // onPageFinished logs with a completed order.
        intent = getActivity().getIntent();

        // If the parse fails, the stack trace is printed and storeHost keeps any earlier value.
        try {
            URI url = new URI(AppConfig.STORE_URL);
            storeHost = url.getHost();
            Log.d("Host", url.getHost());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle args = getArguments();
        // Bundle values override whatever newInstance wrote to the fields; a missing "url" falls
        // back to an empty string.
        if (args != null) {
            startUrl = args.getString("url", "");
            skipDeeplink = !args.getBoolean("appLinkEnabled");
            allowStoreLoad = args.getBoolean("allowUrl");
        }
        CookieManager.getInstance().setAcceptCookie(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        String userAgent = webView.getSettings().getUserAgentString();
        // replaceAll treats "wv" as a regex, which here matches the literal text, so every
        // occurrence is removed from the default user agent.
        webView.getSettings().setUserAgentString(userAgent.replaceAll("wv", ""));
        webView.getSettings().setSavePassword(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        // With multiple windows and script-opened windows enabled, window.open and target links
        // reach BrowserChromeClient.onCreateWindow instead of loading in place.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // The clients are attached before loadUrl, so the very first navigation already goes
        // through the URL routing and progress handling below.
        webView.setWebViewClient(new BrowserWebViewClient());
        webView.setWebChromeClient(new BrowserChromeClient());
        webView.loadUrl(startUrl);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
            // one; onResume calls resumeTimers to undo it.
            webView.onPause();
            invokeWebViewPause();
            webView.pauseTimers();
            if (popupWebView != null) {
                popupWebView.onPause();
                popupWebView.pauseTimers();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls WebView.onPause on the main view through reflection; any lookup or invocation failure
     * is printed and ignored.
     */
    private void invokeWebViewPause() {
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause").invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            // 999 is the request code that grantLocationAccess uses. Only the first result is
            // checked, and a denial leaves the saved callback unanswered.
            if (requestCode == 999) {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    grantLocationAccess();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            webView.onResume();
            webView.resumeTimers();
            if (popupWebView != null) {
                popupWebView.onResume();
                popupWebView.resumeTimers();
            }

            // Covers the return from the system location settings screen opened by the prompt
            // dialog: a pending request is retried once the fragment is visible again.
            if (locationCallback != null) {
                if (locationOrigin != null) {
                    grantLocationAccess();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the main and popup web views. It tracks load state, runs order detection on
     * finished pages and routes each link.
     */
    private class BrowserWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Trace: after a redirect was flagged, pageLoaded stays false, so the else branch is
            // skipped and redirecting is cleared. The next finish without a redirect sets
            // pageLoaded true and runs order detection.
            if (!redirecting) {
                pageLoaded = true;
            }

            if (!pageLoaded || redirecting) {
                redirecting = false;
            } else {
                Log.e("Page Finished:", url);
                // Either extra may be null; putting a null value into JSONObject removes that key
                // instead of storing it.
                String products = intent.getStringExtra("products");
                String totalPrice = intent.getStringExtra("totalPrice");

                // The two success checks are independent substring tests on the finished URL; each
                // one clears the stored cart before logging.
                if (url.contains("index.php?route=checkout/success")) {
                    CartHelper.clearCart(analyticsHelper);

                    orderData = new JSONObject();
                    try {
                        orderData.put("Products", products);
                        orderData.put("Total Price", totalPrice);
                        orderData.put("App Name", AppConfig.APP_NAME);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Analytics.trackEvent("Order Completed", orderData, getActivity());
                }

                // Both substrings must appear, so a "thank_you" page on any other host is ignored.
                if (url.contains("thank_you") && url.contains("checkout.shopify.com")) {
                    CartHelper.clearCart(analyticsHelper);

                    orderData = new JSONObject();
                    try {
                        orderData.put("Products", products);
                        orderData.put("Total Price", totalPrice);
                        orderData.put("App Name", AppConfig.APP_NAME);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Analytics.trackEvent("Order Completed", orderData, getActivity());
                }

                if (progressBar.isShown()) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoaded = false;
            // Uses exact string equality, so a URL that differs from STORE_URL only by a trailing
            // slash or query string is not stopped.
            if (url.equals(AppConfig.STORE_URL) && !allowStoreLoad) {
                view.stopLoading();
            }
            if (!progressBar.isShown()) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
            // Uses the saved context, so this dialog needs the fragment to be attached.
            final AlertDialog dialog = new AlertDialog.Builder(context).create();

            String message = "SSL Certificate error.";
            // Error codes other than the four listed keep the generic "SSL Certificate error."
            // text.
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }

            message += " The page cannot be loaded.";
            dialog.setTitle("SSL Certificate Error");
            dialog.setMessage(message);
            // Both buttons call handler.cancel, so the page never loads after a certificate error
            // whichever button is pressed.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialogInterface, which) -> handler.cancel());
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialogInterface, which) -> handler.cancel());
            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The link is always sent to another app. If a popup is open it is closed and loading
            // is stopped; otherwise false lets the main view load the same URL too.
            if (url.contains("api.whatsapp.com")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
                pageLoaded = true;
                if (popupWebView != null) {
                    popupWebView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    webContainer.removeView(popupWebView);
                    popupWebView = null;
                    return true;
                }
                return false;
            }
            if (url.startsWith("http:") || url.startsWith("https:")) {
                String host = Uri.parse(url).getHost();
                String authority = Uri.parse(url).getAuthority();
                // All five conditions must hold, and authority is tested as a substring of
                // STORE_URL, so a link on the store's own host with a valid deeplink path
                // qualifies.
                if (AppConfig.STORE_PLATFORM.equals("KartRocket") && AppConfig.STORE_URL.contains(authority) && !skipDeeplink && FeatureFlags.browserDeeplinkEnabled && StoreUiHelper.isValidDeeplink(url)) {
                    Uri uri = Uri.parse(url);
                    String path = uri.getPath();
                    // String.split drops trailing empty strings, so both "/collections/shoes" and
                    // "/collections/shoes/" give the handle "shoes".
                    String[] pathSegments = path.split("/");
                    String handle = pathSegments[pathSegments.length - 1];
                    Log.d("path", pathSegments[pathSegments.length - 1]);
                    Intent intent = new Intent(context, SearchResultsActivity.class);
                    intent.putExtra("handle", handle);
                    intent.putExtra("toolbarTitle", handle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                } else if (AppConfig.STORE_PLATFORM.equals("Shopify") && (host.contains("shopify.com") || host.contains(storeHost))) {
                    if (popupWebView != null) {
                        popupWebView.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        webContainer.removeView(popupWebView);
                        popupWebView = null;
                    }
                    pageLoaded = false;
                    return false;
                } else {
                    // A link followed before the current page finished is treated as a redirect,
                    // so the next onPageFinished skips order detection.
                    if (!pageLoaded) {
                        redirecting = true;
                    }
                    pageLoaded = false;
                    return false;
                }
            } else {
                // Non-web schemes such as tel: or mailto: go to the system. If no app can handle
                // them the error is printed, and true still stops the web view from trying.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                pageLoaded = true;
                return true;
            }
        }
    }

    /**
     * Handles window creation, location prompts, progress updates and file choosers for the main
     * view; the popup view is never given this client.
     */
    private class BrowserChromeClient extends WebChromeClient {
        public BrowserChromeClient() {

        }


        @Override
        public void onCloseWindow(WebView window) {
            Log.d("onCloseWindow", "called");
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            popupWebView = new WebView(context);
            popupWebView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            popupWebView.setVerticalScrollBarEnabled(false);
            popupWebView.setHorizontalScrollBarEnabled(false);
            popupWebView.getSettings().setJavaScriptEnabled(true);
            popupWebView.getSettings().setAllowContentAccess(true);
            popupWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            popupWebView.getSettings().setAllowFileAccess(true);
            popupWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            popupWebView.getSettings().setGeolocationEnabled(true);
            popupWebView.setWebViewClient(new BrowserWebViewClient());
            popupWebView.getSettings().setSupportZoom(true);
            popupWebView.getSettings().setBuiltInZoomControls(true);
            popupWebView.getSettings().setDisplayZoomControls(false);

            String userAgent = popupWebView.getSettings().getUserAgentString();
            popupWebView.getSettings().setUserAgentString(userAgent.replaceAll("wv", ""));

            popupWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webContainer.addView(popupWebView);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupWebView);
            resultMsg.sendToTarget();
            Log.d("Popup Role started", "boom");
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning false leaves alert handling to WebView's default behaviour.
            return false;
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            locationCallback = callback;
            locationOrigin = origin;
            if (isLocationEnabled()) {
                grantLocationAccess();
            } else {
                new AlertDialog.Builder(context)
                        .setTitle("Location is turned off")
                        .setMessage("Kindly turn on Location in your Phone. This functionality will work only if your Location is turned on.")
                        .setPositiveButton(StringUtils.fetchTranslation(AlertKeys.INSTANCE.okButtonKey(), context.getString(R.string.ok_button_title)), (dialogInterface, i) -> onLocationSettingsClick(dialogInterface, i))
                        .setNegativeButton(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cancelButtonKey(), context.getString(R.string.alert_negtive_cancel)), (dialogInterface, i) -> onLocationCancelClick(dialogInterface, i))
                        .show();
            }
        }

        /**
         * Opens the system location settings; the pending request is retried from onResume when
         * the user comes back.
         */
        private void onLocationSettingsClick(DialogInterface dialogInterface, int which) {
            Intent locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(locationSettings);
            dialogInterface.dismiss();
        }

        /**
         * Cancel still goes on to the permission check, so the page can get access even though
         * location services stay off.
         */
        private void onLocationCancelClick(DialogInterface dialogInterface, int which) {
            grantLocationAccess();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Shows the bar again when a new load reports less than 100, because onPageFinished or
            // an earlier 100 may have hidden it.
            if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }

        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            // A callback still pending from an earlier chooser is answered with null first, so
            // each callback gets exactly one value.
            if (uploadCallbacks != null) {
                uploadCallbacks.onReceiveValue(null);
                uploadCallbacks = null;
            }
            uploadCallbacks = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            try {
                // Request code 100 is the one onActivityResult checks before passing the picked
                // files to uploadCallbacks.
                startActivityForResult(intent, 100);
                return true;
            } catch (ActivityNotFoundException e) {
                // With no app to pick files, the callback is dropped and false tells WebView the
                // chooser was not shown.
                uploadCallbacks = null;
                StoreUiHelper.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.cannot_open_file_text));
                return false;
            }
        }
    }

    /**
     * If the permission is missing, the system request is routed back through
     * onRequestPermissionsResult with code 999, which calls this method again. Once granted, the
     * page's origin is allowed with retain set to false, so the decision is not remembered.
     */
    private void grantLocationAccess() {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 999);
            } else {
                if (locationCallback != null) {
                    locationCallback.invoke(locationOrigin, true, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true when either the GPS or the network provider is on; any failure reading the
     * service gives false.
     */
    protected boolean isLocationEnabled() {
        boolean gps_enabled = false;

        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gps_enabled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Results with other request codes, or with no pending callback, are ignored.
            if (requestCode != 100 || uploadCallbacks == null) {
                return;
            }
            // parseResult turns the result code and data intent into the URI array the page
            // expects, then the callback is cleared so it is not answered twice.
            uploadCallbacks.onReceiveValue(WebChromeClient.FileChooserParams
                    .parseResult(resultCode, data));
            uploadCallbacks = null;
        } else {
            // Older devices use request code 1 and the single-URI callback; a cancelled or
            // data-less result is passed on as null.
            if (requestCode != 1) {
                StoreUiHelper.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.upload_image_failed_text));
            } else {
                if (uploadCallback == null) {
                    return;
                }
                Uri result = null;
                if (data != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        result = data.getData();
                    }
                }
                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
            }
        }
    }

    /**
     * Has side effects: it steps back in the main view's history first, then in the popup or
     * closes it, and returns true only when neither had anything to undo.
     */
    public boolean isAtRootPage() {
        if (webView.canGoBack()) {
            webView.goBack();
            return false;
        } else if (popupWebView != null) {
            goBackOrClosePopup();
            return false;
        }
        return true;
    }

    private void goBackOrClosePopup() {
        // Back goes through the popup's own history until it is empty; then the popup is removed
        // and the main view shown again.
        if (popupWebView.canGoBack()) {
            popupWebView.goBack();
        } else {
            closePopup();
        }
    }

    private void closePopup() {
        popupWebView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webContainer.removeView(popupWebView);
        popupWebView = null;
    }
}

/*
 * Shows web content in an activity whose intent extras choose either inline HTML or a URL, plus
 * optional scripts, a title, a toolbar flag and a progress flag. onCreate configures the main
 * WebView. If a user is signed in but the stored auto-login flag is still false, it first loads a
 * store login page in a second WebView that is never shown and signs in there, and only then calls
 * loadContent. loadContent reads the extras, starts the load, and installs clients that handle
 * page finish, link taps, SSL errors, console markers and file choosers. The fields pageLoaded,
 * afterLoadJs and afterInjectJs are the state these callbacks share.
 */
package com.qualaro.robin.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.network.NetworkCookieManager;
import com.qualaro.robin.storage.Prefs;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.widget.other.FontTextView;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.core.model.UserSession;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements a retry callback so the no-internet dialog can run loadContent again, and an in-app
 * notification button listener that opens a destination from the button's key/value map.
 */
public class HTMLActivity extends AppCompatActivity implements StoreUiHelper.RetryCallback, InAppNotificationButtonListener {

    private WebView mainWebView;
    /**
     * Created in onCreate and never added to the layout; only autoLogin loads pages in it, and
     * onDestroy stops and destroys it.
     */
    WebView loginWebView;
    FrameLayout progressLayout;

    String title = "";
    /**
     * Script strings from the after_load_js and after_inject_js extras. loadContent turns null
     * extras into empty strings, and loadAfterLoadJs may move the inject script into afterLoadJs.
     */
    String afterLoadJs = "";
    String afterInjectJs = "";

    Boolean progressWheelEnabled = false;
    /**
     * Set true by the loaded console marker or by onDestroy; once true, the two-second retry loop
     * in loadAfterLoadJs stops at its first check.
     */
    Boolean pageLoaded = false;
    Boolean hideTitlebar = false;
    /**
     * When true, the next link navigation stays inside the WebView instead of going through
     * NavigationUtils, and shouldOverrideUrlLoading clears it after that single use.
     */
    Boolean rewardPageFlag = false;
    private ValueCallback<Uri> fileUploadCallback;
    /**
     * Pending file-chooser callback kept between onShowFileChooser and onActivityResult with
     * request code 100. It is set to null after one value is delivered, so each chooser request is
     * answered only once.
     */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * Target of the two-second postDelayed in loadAfterLoadJs; it re-enters that method, which
     * checks pageLoaded before doing anything else.
     */
    private void runDelayedLoadJs() {
        loadAfterLoadJs();
    }

    /**
     * Runs once, when the loaded console marker arrives. A null or empty script is skipped, and
     * the script's result is ignored.
     */
    private void evaluateAfterInjectJs() {
        try {
            if (afterInjectJs == null) return;
            if (afterInjectJs.length() == 0) return;
            mainWebView.evaluateJavascript(afterInjectJs, value -> {
            });
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the WebView's layout size while the page loads behind the
     * progress overlay.
     */
    private void showProgress() {
        try {
            mainWebView.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Looks up WebView.onPause by name and invokes it on the main WebView, after the direct call
     * in onPause has already run; any failure in the lookup or the call is reported and ignored.
     */
    private void pauseWebViewReflectively() {
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause").invoke(mainWebView);
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    private void hideProgress() {
        try {
            progressLayout.setVisibility(View.GONE);
            mainWebView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Runs in onCreate and again in loadContent, because title and hideTitlebar are only read from
     * the intent in loadContent. The first call therefore uses the defaults: toolbar shown and an
     * empty title.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (hideTitlebar) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }

        FontTextView toolbarTitleTextview = findViewById(R.id.text_view_toolbar_title);
        try {
            setSupportActionBar(toolbar);
            toolbarTitleTextview.setText(title);
            toolbarTitleTextview.setTextColor(getResources().getColor(R.color.primary_text_color));
            // getSupportActionBar returns the toolbar only after setSupportActionBar succeeds. Any
            // exception in this block is reported, and the navigation icon below is still set.
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
        toolbar.setNavigationIcon(R.mipmap.ic_close_small);
        // The close icon behaves like the back button.
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        StoreUiHelper.setStatusBarColor(this, Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));
    }

    /**
     * Called from onPageFinished and from its own two-second repost. If afterLoadJs is empty and
     * afterInjectJs has text, the inject script is promoted. For example, load "" and inject "x()"
     * become load "x()" and inject "", so x() is polled until the loaded marker arrives, and
     * evaluateAfterInjectJs then finds nothing left to run. When both scripts are empty, the
     * overlay is hidden at once and no loop starts.
     */
    private void loadAfterLoadJs() {
        try {
            // Ends the loop: once pageLoaded is set, neither the script nor another repost runs.
            if (pageLoaded) return;
            if (afterLoadJs == null) {
                hideProgress();
                return;
            }
            if (afterLoadJs.length() == 0 && afterInjectJs.length() > 0) {
                afterLoadJs = afterInjectJs;
                afterInjectJs = "";
            }
            if (afterLoadJs.length() == 0) {
                hideProgress();
                return;
            }
            mainWebView.evaluateJavascript(afterLoadJs, value -> {
            });
            // Run the script again every two seconds until the page reports that it has loaded
            new Handler(Looper.getMainLooper()).postDelayed(this::runDelayedLoadJs, 2000);
        } catch (Exception e) {
            // On failure the overlay is hidden and no further repost is scheduled, so the loop
            // ends here.
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
            hideProgress();
        }
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    @Override
    public void onInAppButtonClick(HashMap<String, String> hashMap) {
        // Opens the destination described by the tapped button's key/value map.
        NavigationUtils.openFromMap(this, this, hashMap);
    }

    /**
     * On API 21 and up only request code 100, from onShowFileChooser, is handled. parseResult
     * turns a cancelled or empty result into null, which still releases the page's pending
     * chooser. Below 21, code 1 delivers the single picked Uri (null when cancelled or without
     * data), and any other code shows a failure toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= 21) {
            if (requestCode == 100) {
                if (filePathCallback == null) {
                    return;
                }
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                filePathCallback = null;
            }
        } else {
            if (requestCode != 1) {
                Toast.makeText(this, "Failed to Upload Image", Toast.LENGTH_LONG).show();
            } else {
                if (fileUploadCallback == null) {
                    return;
                }
                Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
                fileUploadCallback.onReceiveValue(result);
                fileUploadCallback = null;
            }
        }
        // Every request code also reaches the superclass, including those handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * All WebView settings are applied before any load starts. The SslErrorWebViewClient set here
     * serves the main WebView, including during auto-login, until loadContent replaces it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);
        mainWebView = findViewById(R.id.webview);
        progressLayout = findViewById(R.id.progress_wheel_layout);
        loginWebView = new WebView(this);
        ProgressWheel progressWheel = findViewById(R.id.progress_wheel);
        progressWheel.setBarColor(Color.parseColor(AppConfig.ACCENT_COLOR));
        mainWebView.getSettings().setJavaScriptEnabled(true); // enable javascript
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.getSettings().setUseWideViewPort(false);
        mainWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mainWebView.getSettings().setAllowFileAccess(true);
        mainWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mainWebView.getSettings().setAllowContentAccess(true);
        mainWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mainWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mainWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        String ua = mainWebView.getSettings().getUserAgentString();
        // replaceAll takes a regular expression, so every occurrence of "wv" anywhere in the
        // default user agent is removed, not only a standalone token.
        mainWebView.getSettings().setUserAgentString(ua.replaceAll("wv", ""));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            mainWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        mainWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mainWebView.setWebViewClient(new SslErrorWebViewClient());
        setupToolbar();
        // Auto-login runs only when a user is signed in and the stored auto-login flag is false.
        // The overlay stays up because loadContent is called later, from the login WebView's
        // callbacks.
        if (UserSession.getCurrentUser() != null && !AppConfig.getIsAutoLoginEnabled(this)) {
            showProgress();
            autoLogin();
        } else {
            loadContent();
        }
    }

    @Override
    protected void onDestroy() {

        // pageLoaded is set before destroy so that a pending two-second repost returns at its
        // first check instead of evaluating script on a destroyed WebView.
        try {
            mainWebView.stopLoading();
            loginWebView.stopLoading();
            pageLoaded = true;
            mainWebView.destroy();
            loginWebView.destroy();
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            mainWebView.onPause();
            pauseWebViewReflectively();
            // pauseTimers applies to every WebView in the process; resumeTimers in onResume
            // restores them.
            mainWebView.pauseTimers();
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (mainWebView != null) {
                mainWebView.onResume();
                mainWebView.resumeTimers();
            }
        } catch (Exception exception) {
            MyApplicationKt.reportException(exception, false);
            exception.printStackTrace();
        }
    }

    /**
     * Loads the login path from the auto-login feature config, appended to the store URL, in
     * loginWebView with a fixed desktop user agent. With multipass enabled, the access token is
     * appended as a path segment. Cookies set there are kept in the app-wide CookieManager that
     * the main WebView also uses. Any exception in this setup is reported, and loadContent is then
     * never called from here.
     */
    public void autoLogin() {

        try {
            setupCookies(this);
            String storeUrl = AppConfig.STORE_URL + FeatureFlags.shopifyAutoLogin.optString("path");

            loginWebView.getSettings().setJavaScriptEnabled(true); // enable javascript
            loginWebView.getSettings().setDomStorageEnabled(true);
            loginWebView.getSettings().setAllowFileAccess(true);
            loginWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            loginWebView.getSettings().setAllowContentAccess(true);
            loginWebView.getSettings().setAllowContentAccess(true);
            loginWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            loginWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.99 Safari/537.36";
            loginWebView.getSettings().setUserAgentString(userAgent);

            if (StoreUiHelper.isMultiPassEnabled()) {
                storeUrl = storeUrl + "/multipass/" + StoreUiHelper.getMultiPassAccessToken();
                loginWebView.loadUrl(storeUrl);
            } else {
                loginWebView.loadUrl(storeUrl);
            }

            loginWebView.setWebViewClient(new WebViewClient() {

                // onPageFinished can fire for each redirect. This flag lets only the first
                // finished page with a signed-in user go on to sign in, so loadContent is not
                // called more than once.
                private boolean loginHandled = false;

                @Override
                public void onPageFinished(WebView view, String url) {

                    super.onPageFinished(view, url);

                    // If no user is signed in at this point, nothing runs and the flag stays
                    // false, so a later finished page can still proceed.
                    if (UserSession.getCurrentUser() == null) {
                        return;
                    }

                    if (loginHandled) {
                        return;
                    }
                    loginHandled = true;

                    // With multipass the token URL itself signs in, so the flag is stored and
                    // content loads without running a script.
                    if (StoreUiHelper.isMultiPassEnabled()) {
                        AppConfig.isAutoLoginEnabled(HTMLActivity.this, true);
                        loadContent();
                        return;
                    }

                    // Every {{EMAIL}} and {{PASSWORD}} placeholder in the configured script is
                    // replaced literally with the current user's email and the stored customer
                    // password.
                    String js = FeatureFlags.shopifyAutoLogin.optString("js");
                    String html = Prefs.getString("CustomerPassword");
                    js = js.replace("{{EMAIL}}", UserSession.getCurrentUser().email);
                    js = js.replace("{{PASSWORD}}", html);
                    loginWebView.evaluateJavascript(js, this::onAutoLoginComplete);

                }

                // Receives the script's result, which is ignored. Content loads, and the stored
                // flag makes later launches of this activity skip auto-login.
                private void onAutoLoginComplete(String value) {
                    try {
                        loadContent();
                        AppConfig.isAutoLoginEnabled(HTMLActivity.this, true);
                    } catch (Exception e) {
                        MyApplicationKt.reportException(e, false);
                        e.printStackTrace();
                    }
                }

            });

        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Makes the WebView cookie store accept cookies and installs a process-wide default
     * CookieHandler that accepts all cookies; java.net HTTP connections use it as well.
     */
    public void setupCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieHandler cookieHandler = new NetworkCookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieHandler);
    }

    /**
     * Reads the extras every time it runs, including from onRetry. Inline html takes precedence
     * over url. With neither, it returns before any client is set, leaving the overlay as it was.
     * Without a network, it shows the no-internet dialog instead, whose retry comes back through
     * onRetry.
     */
    public void loadContent() {
        if (StoreUiHelper.isNetworkAvailable(HTMLActivity.this)) {

            title = "";
            String html = "";
            String url = "";
            try {
                if (getIntent().hasExtra("html")) {
                    html = getIntent().getStringExtra("html");
                }
                if (getIntent().hasExtra("url")) {
                    url = getIntent().getStringExtra("url");
                    // Scripts are read only when a url extra exists; for inline html both stay
                    // empty, so the first finished page just hides the overlay.
                    afterLoadJs = getIntent().getStringExtra("after_load_js");
                    afterInjectJs = getIntent().getStringExtra("after_inject_js");
                    if (afterLoadJs == null) afterLoadJs = "";
                    if (afterInjectJs == null) afterInjectJs = "";
                    // Strip the webkit message handler calls from the scripts
                    afterLoadJs = afterLoadJs.replace("window.webkit.messageHandlers.logging.postMessage('vjr_webview_loaded');", "");
                    afterLoadJs = afterLoadJs.replace("window.webkit.messageHandlers.logging.postMessage('vjr_webview_closed');", "");
                    afterInjectJs = afterInjectJs.replace("window.webkit.messageHandlers.logging.postMessage('vjr_webview_loaded');", "");
                    afterInjectJs = afterInjectJs.replace("window.webkit.messageHandlers.logging.postMessage('vjr_webview_closed');", "");


                    // Removes the same calls in their double-quoted form, so neither quote style
                    // of the marker calls runs. The markers are detected here only as console
                    // messages in onConsoleMessage.
                    afterLoadJs = afterLoadJs.replace("window.webkit.messageHandlers.logging.postMessage(\"vjr_webview_loaded\");", "");
                    afterLoadJs = afterLoadJs.replace("window.webkit.messageHandlers.logging.postMessage(\"vjr_webview_closed\");", "");
                    afterInjectJs = afterInjectJs.replace("window.webkit.messageHandlers.logging.postMessage(\"vjr_webview_loaded\");", "");
                    afterInjectJs = afterInjectJs.replace("window.webkit.messageHandlers.logging.postMessage(\"vjr_webview_closed\");", "");
                }
                // Read for both html and url pages; getStringExtra gives null when the title extra
                // is absent.
                title = getIntent().getStringExtra("title");
                progressWheelEnabled = getIntent().getBooleanExtra("progresswheel_enabled", false);
                hideTitlebar = getIntent().getBooleanExtra("hide_titlebar", false);
                rewardPageFlag = getIntent().getBooleanExtra("reward_page_flag", false);

            } catch (Exception e) {
                MyApplicationKt.reportException(e, false);
                e.printStackTrace();
            }

            // Second toolbar pass, now that title and hideTitlebar come from the intent.
            setupToolbar();

            if (html.length() > 0) {
                // Using STORE_URL as the base gives the inline HTML the store's origin, so its
                // relative links resolve against the store.
                mainWebView.loadDataWithBaseURL(AppConfig.STORE_URL, html, "text/html", "utf-8", null);
            } else if (url.length() > 0) {

                Map<String, String> customHeaders = new HashMap<>();

                try {

                    // The customer access token header is added only when the platform string
                    // matches, a user is signed in, and the url's host equals the store host,
                    // ignoring case.
                    if (AppConfig.STORE_PLATFORM.equals("Shopify") && UserSession.getCurrentUser() != null && isStoreUrl(url))
                        customHeaders.put("X-Shopify-Customer-Access-Token", UserSession.getCurrentUser().accessToken);

                } catch (Exception e) {
                    MyApplicationKt.reportException(e, false);
                    e.printStackTrace();
                }

                try {
                    // A bearer token built from this url and the GET method is added to every url
                    // load; if building it fails, the header is simply left out. Headers passed to
                    // loadUrl go only with this first request, not with later navigations.
                    customHeaders.put("Authorization", StoreUiHelper.createBearerToken(url, "GET"));
                } catch (Exception e) {
                    MyApplicationKt.reportException(e, false);
                    e.printStackTrace();
                }

                mainWebView.loadUrl(url, customHeaders);
            } else {
                return;
            }

            // Without the progress flag, any overlay left from the auto-login path is dropped at
            // once. With it, the overlay stays until loadAfterLoadJs or the loaded marker hides
            // it.
            if (progressWheelEnabled) {
                showProgress();
            } else {
                hideProgress();
            }

            // Replaces the SslErrorWebViewClient from onCreate with a client that also starts the
            // after-load loop and routes link taps.
            mainWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    loadAfterLoadJs();
                    super.onPageFinished(view, url);
                }

                // Both buttons cancel the request, so a certificate error always ends that load.
                // The primary error only picks the message text, and any other code keeps the
                // generic text.
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(HTMLActivity.this);
                    AlertDialog dialog = builder.create();
                    String message = "SSL Certificate error.";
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
                    message += " The connection will be closed.";

                    dialog.setTitle("SSL Certificate Error");
                    dialog.setMessage(message);

                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialog1, which) -> handler.cancel());
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog12, which) -> handler.cancel());
                    dialog.show();

                }

                // Returning true stops the WebView from navigating. When rewardPageFlag is false,
                // mailto links open an email chooser and any other url goes to
                // NavigationUtils.openUri. When it is true, one navigation proceeds in the WebView
                // and the flag is cleared. Below API 21, or when the url cannot be parsed as a
                // URI, false is returned and the WebView loads the url itself.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (!rewardPageFlag) {

                                // contains matches "mailto:" anywhere in the URL, not only as its
                                // scheme.
                                if (request.getUrl().toString().contains("mailto:")) {
                                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(request.getUrl().toString()));
                                    startActivity(Intent.createChooser(intent, "email"));
                                    return true;
                                } else {
                                    URI uri = new URI(request.getUrl().toString());
                                    NavigationUtils.openUri(uri,HTMLActivity.this,HTMLActivity.this,"Product Description","");

                                    return true;
                                }
                            } else {
                                rewardPageFlag = false;
                                return false;
                            }
                        }
                    } catch (Exception e) {
                        MyApplicationKt.reportException(e, false);
                        e.printStackTrace();
                    }
                    return false;
                }

            });

            mainWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                    try {
                        // Markers are compared ignoring case. The loaded marker stops the retry
                        // loop, runs the inject script and drops the overlay; the closed marker
                        // finishes the activity.
                        if (consoleMessage.message().equalsIgnoreCase("vjr_webview_loaded")) {
                            pageLoaded = true;
                            evaluateAfterInjectJs();
                            hideProgress();
                        } else if (consoleMessage.message().equalsIgnoreCase("vjr_webview_closed")) {
                            finish();
                        }
                    } catch (Exception e) {
                        MyApplicationKt.reportException(e, false);
                        e.printStackTrace();
                    }

                    return super.onConsoleMessage(consoleMessage);
                }

                @Override
                public boolean onShowFileChooser(
                        WebView webView, ValueCallback<Uri[]> filePathCallback,
                        FileChooserParams fileChooserParams) {
                    // Only one chooser is pending at a time, so an older callback is answered with
                    // null before the new one is stored.
                    if (HTMLActivity.this.filePathCallback != null) {
                        HTMLActivity.this.filePathCallback.onReceiveValue(null);
                        HTMLActivity.this.filePathCallback = null;
                    }
                    HTMLActivity.this.filePathCallback = filePathCallback;

                    Intent takePictureIntent = fileChooserParams.createIntent();

                    try {
                        startActivityForResult(takePictureIntent, 100);
                    } catch (ActivityNotFoundException e) {
                        // Returning false tells the WebView that no chooser was shown, and the
                        // stored callback is dropped.
                        HTMLActivity.this.filePathCallback = null;
                        Toast.makeText(HTMLActivity.this, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    return true;
                }


            });
        } else {
            StoreUiHelper.showNoInternetDialog(HTMLActivity.this,HTMLActivity.this,"");
        }
    }

    @Override
    public void onRetry(String retryString) {
        loadContent();
    }

    /**
     * Compares hosts only, ignoring case, scheme, port and path, so two URLs whose hosts differ
     * only in letter case match. A store URL without a host, or any exception, gives false.
     */
    private boolean isStoreUrl(String url) {
        try {
            String storeHost = Uri.parse(AppConfig.STORE_URL).getHost();
            String host = Uri.parse(url).getHost();
            return storeHost != null && storeHost.equalsIgnoreCase(host);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Serves from onCreate until loadContent installs its own client. It only reports certificate
     * errors, choosing the message the same way, and either button cancels the request.
     */
    private class SslErrorWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(HTMLActivity.this);
            AlertDialog dialog = builder.create();
            String message = "SSL Certificate error.";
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
            message += " The connection will be closed.";

            dialog.setTitle("SSL Certificate Error");
            dialog.setMessage(message);

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialog1, which) -> handler.cancel());
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog1, which) -> handler.cancel());
            dialog.show();

        }
    }
}

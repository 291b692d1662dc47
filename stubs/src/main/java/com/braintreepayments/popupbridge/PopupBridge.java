// Stand-in for Braintree PopupBridge: lets a page in a WebView open its popups (e.g. a payment window) in the browser
package com.braintreepayments.popupbridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

public class PopupBridge {
    public static final String POPUP_BRIDGE_NAME = "popupBridge";

    private final FragmentActivity activity;

    private PopupBridge(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Gives the page window.popupBridge (open, getReturnUrlPrefix). */
    public static PopupBridge newInstance(FragmentActivity activity, WebView webView) {
        if (activity == null) throw new IllegalArgumentException("Activity is null");
        if (webView == null) throw new IllegalArgumentException("WebView is null");
        PopupBridge bridge = new PopupBridge(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(bridge, POPUP_BRIDGE_NAME);
        return bridge;
    }

    @JavascriptInterface
    public String getReturnUrlPrefix() {
        return activity.getPackageName() + ".popupbridge://popupbridgev1/";
    }

    @JavascriptInterface
    public void open(String url) {
        // This stub only hands the URL to ACTION_VIEW and never calls the page's
        // popupBridge.onComplete on return, as the library does.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

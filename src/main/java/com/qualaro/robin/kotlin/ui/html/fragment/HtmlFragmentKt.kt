/*
 * Shows a web page in a WebView inside a fragment and injects optional CSS and JavaScript into
 * pages whose URL matches configured rules. The URL arrives through the "param1" argument set by
 * newInstance and is read in onCreate. onViewCreated then reads the injection settings from the
 * "webview" object of FeatureFlags.addonConfigJson and configures the WebView. After each page
 * finishes loading, the WebViewClient checks the URL against the rules, injects the snippets and
 * hides the progress bar. File inputs on the page open the system content picker, and a pending
 * callback shared by onShowFileChooser and onActivityResult carries the chosen files back to the
 * page.
 */
package com.qualaro.robin.kotlin.ui.html.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment

import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.utils.StoreUiHelper

import app.core.model.FeatureFlags

import org.json.JSONObject

class HtmlFragmentKt : Fragment() {
    /**
     * Set from the arguments in onCreate and loaded by setupWebView, so it has to be set before
     * the view is created.
     */
    private var url: String? = null
    /**
     * Holds the WebView's callback for the open file request. Only one is kept at a time, and it
     * is cleared once answered so this fragment never answers it twice.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Ties the content picker's result in onActivityResult to the pending file callback.
     */
    private val fileChooserRequestCode: Int = 100

    // WebView customisations
    private var rules: Array<String> = arrayOf()
    /**
     * Both snippets start empty, and the inject methods return early on an empty one, so nothing
     * is injected unless the config supplies them.
     */
    private var customCss: String = ""
    private var customJs: String = ""

    /**
     * Any JSON error is printed and caught, and the fields already read before it keep their new
     * values.
     */
    private fun loadWebViewConfig() {
        try {
            if (FeatureFlags.addonConfigJson.has("webview")) {
                // Each key is checked with has(), so a missing custom_css leaves custom_js and
                // rules still read.
                if (FeatureFlags.addonConfigJson.getJSONObject("webview").has("custom_css")) {
                    customCss = FeatureFlags.addonConfigJson.getJSONObject("webview").getString("custom_css")
                }
                if (FeatureFlags.addonConfigJson.getJSONObject("webview").has("custom_js")) {
                    customJs = FeatureFlags.addonConfigJson.getJSONObject("webview").getString("custom_js")
                }
                if (FeatureFlags.addonConfigJson.getJSONObject("webview").has("rules")) {
                    val jsonRules = FeatureFlags.addonConfigJson.getJSONObject("webview").getString("rules")
                    // Splits on commas and trims each rule: "cart,checkout" gives ["cart",
                    // "checkout"], and "a, b" gives "b". An empty string gives one empty rule,
                    // which matches every URL.
                    rules = jsonRules.split(",".toRegex()).map { it.trim() }.toTypedArray()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun injectCustomCss(webview: WebView?) {
        try {
            if (customCss.isEmpty()) return
            // JSONObject.quote turns the CSS into a quoted, escaped JavaScript string literal, so
            // double quotes or line breaks in the CSS cannot end the string early.
            val js = "(function() {" +
                    "var headElement = document.getElementsByTagName('head').item(0);" +
                    "var styleElement = document.createElement('style');" +
                    "styleElement.type = 'text/css';" +
                    "styleElement.innerHTML = ${JSONObject.quote(customCss)};" +
                    "headElement.appendChild(styleElement);" +
                    "return true;" +
                    "})()"
            // With a null WebView nothing runs, and the script's result goes to onCssEvaluated.
            webview?.evaluateJavascript(js) { value ->
               onCssEvaluated(value)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onCssEvaluated(value: String) {

    }

    /**
     * Runs the configured script unchanged in the loaded page and passes its result to
     * onJsEvaluated.
     */
    private fun injectCustomJs(webview: WebView?) {
        try {
            if (customJs.isEmpty()) return
            webview?.evaluateJavascript(customJs) { value ->
                onJsEvaluated(value)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onJsEvaluated(value: String){

    }

    /**
     * Matches the URL as a substring against each rule and stops at the first match. With rules
     * ["cart"], ".../cart/view" matches and ".../home" does not. An empty rules array, which is
     * the default when the config has no "rules", matches nothing.
     */
    private fun matchesRules(url: String): Boolean {
        return try {
            for (rule in rules) {
                if (url.contains(rule)) {
                    return true
                }
            }
            false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Lets the back key step back through the WebView history. When there is no history, or on key
     * up, it returns false so the key passes on to the hosting activity.
     */
    private class BackKeyListener : View.OnKeyListener {
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                val webView = v as WebView
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> if (webView.canGoBack()) {
                        webView.goBack()
                        return true
                    }
                }
            }
            return false
        }
    }

    /**
     * Must run after the view exists, because it calls requireView. It turns on JavaScript and DOM
     * storage and keeps file and content access, but blocks file URLs from reaching other files or
     * origins. Then it loads the URL and installs the back key listener and both clients.
     */
    fun setupWebView() {
        val webSetting = requireView().findViewById<WebView>(ViewIds.wvHtmlFragment).settings
        webSetting.javaScriptEnabled = true
        webSetting.allowUniversalAccessFromFileURLs = false
        webSetting.allowFileAccess = true
        webSetting.allowContentAccess = true
        webSetting.javaScriptCanOpenWindowsAutomatically = true
        webSetting.loadsImagesAutomatically = true
        webSetting.allowFileAccessFromFileURLs = false
        webSetting.domStorageEnabled = true
        webSetting.setSupportMultipleWindows(false)
        webSetting.javaScriptCanOpenWindowsAutomatically = true
        val webview = requireView().findViewById<WebView>(ViewIds.wvHtmlFragment)
        webview.loadUrl(this.url!!)
        requireView().findViewById<WebView>(ViewIds.wvHtmlFragment).setOnKeyListener(BackKeyListener())
        requireView().findViewById<WebView>(ViewIds.wvHtmlFragment).webChromeClient = object : WebChromeClient() {
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A callback from an earlier request that is still waiting is answered with null,
                // which ends that request with no files, before the new one is stored.
                if (this@HtmlFragmentKt.filePathCallback != null) {
                    this@HtmlFragmentKt.filePathCallback!!.onReceiveValue(null)
                    this@HtmlFragmentKt.filePathCallback = null
                }
                this@HtmlFragmentKt.filePathCallback = filePathCallback
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                // Returning true tells the WebView that the fragment will answer the callback
                // later in onActivityResult. When no picker app exists, the stored callback is
                // dropped, a toast is shown and false is returned.
                return try {
                    startActivityForResult(intent, fileChooserRequestCode)
                    true
                } catch (e: ActivityNotFoundException) {
                    this@HtmlFragmentKt.filePathCallback = null
                    StoreUiHelper.showToast(
                        requireContext(),
                        resources.getString(R.string.cannot_open_file_text)
                    )
                    false
                }
            }
        }

        requireView().findViewById<WebView>(ViewIds.wvHtmlFragment).webViewClient = object : WebViewClient() {
            // Runs after every finished load, including later navigations, so matching pages get
            // the JavaScript first and then the CSS.
            override fun onPageFinished(view: WebView, url: String) {
                try {
                    if (matchesRules(url)) {
                        injectCustomJs(view)
                        injectCustomCss(view)
                    }

                    // Hides the progress bar after the first finished load. Later loads find it no
                    // longer shown and skip this step.
                    if (requireView().findViewById<ProgressBar>(ViewIds.progressBar).isShown) {
                        requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility =
                            View.GONE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun setUrl(url: String?) {
        this.url = url
    }

    /**
     * parseResult gives the picked file URIs on success and null when the user cancels. Either
     * result is handed to the page before the callback is cleared.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == fileChooserRequestCode) {
            filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            filePathCallback = null
        }
    }

    /**
     * Reads the URL stored under "param1" by newInstance; with no arguments the URL stays null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val param1 = it.getString("param1")
            setUrl(it.getString("param1"))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_html_kt, container, false)
    }

    /**
     * The config is loaded before the WebView is set up, so the rules and snippets are in place
     * before any page can finish loading.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loadWebViewConfig()
        setupWebView()
        super.onViewCreated(view, savedInstanceState)
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String): HtmlFragmentKt {
            val htmlFragmentKt = HtmlFragmentKt()
            val bundle = Bundle()
            bundle.putString("param1", param1)
            htmlFragmentKt.setArguments(bundle)
            return htmlFragmentKt
        }
    }
}

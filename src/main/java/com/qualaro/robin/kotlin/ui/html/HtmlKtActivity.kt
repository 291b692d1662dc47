/*
 * Shows the page named by the urlLink extra in a WebView under a toolbar whose close icon is
 * tinted from AppConfig. onCreate reads the extras, tints the icon and calls configureWebView,
 * which sets WebView options, starts loading and installs both clients. The chrome client links
 * the page's file inputs to a system content picker: onShowFileChooser stores the page's callback,
 * and onActivityResult hands back the result and clears it. The view client hides the progress bar
 * and injects CSS and JS from FeatureFlags.webView after each page, and checks each starting URL
 * against a redirect key that opens LoginActivityKt.
 */
package com.qualaro.robin.kotlin.ui.html

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import org.json.JSONObject
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.labels.AppSettings
import com.qualaro.robin.kotlin.session.DialogHelper
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import app.core.model.AppConfig
import app.core.model.FeatureFlags

class HtmlKtActivity : AppCompatActivity() {

    private var urlLink: String? = null
    /**
     * Read from the isFromLogin extra, defaulting to false; it decides what back does.
     */
    private var isFromLogin = false
    // Pending callback of the web page's file chooser
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Ties startActivityForResult in onShowFileChooser to onActivityResult; results with other
     * codes are ignored there.
     */
    private val fileChooserRequestCode = 100

    private fun tintNavigationIcon() {
        try {
            findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_close)
            val drawable = findViewById<Toolbar>(
                R.id.toolbar
            ).navigationIcon
            // parseColor throws on a malformed color and the !! throws without an icon; the catch
            // leaves the icon untinted in both cases.
            drawable!!.colorFilter = PorterDuffColorFilter(
                Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR), PorterDuff.Mode.SRC_IN
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == fileChooserRequestCode) {
                // With no pending callback, for example after a failed picker launch cleared it,
                // there is nothing to deliver.
                if (null == this.filePathCallback) return
                // A cancelled pick yields null, which tells the page no file was chosen.
                val results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
                this.filePathCallback!!.onReceiveValue(results)
                // Cleared so the same callback is never answered twice and a later chooser can
                // start fresh.
                this.filePathCallback = null
            }
        }
    }

    override fun onBackPressed() {
        // Coming from login, back reopens LoginActivityKt with source preLanding, the same path as
        // the success redirect in handleRedirect.
        if (isFromLogin) {
            startActivity(Intent(this, LoginActivityKt::class.java).putExtra("source", "preLanding"))
            DialogHelper.BackNavigator.navigateBack(this)
            finish()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html_kt)
        // The title comes from StringUtils.fetchTranslation, given AppSettings.registerTitle() and
        // the title_activity_register string.
        StoreUiHelper.setupToolbar(this, StringUtils.fetchTranslation(AppSettings.registerTitle(), resources.getString(R.string.title_activity_register)))
        // Must be set before configureWebView, which force-unwraps it; without the extra the load
        // throws.
        urlLink = intent.getStringExtra("urlLink")
        isFromLogin = intent.getBooleanExtra("isFromLogin", false)
        tintNavigationIcon()
        configureWebView()
    }

    override fun onPause() {
        super.onPause()
        try {
            findViewById<WebView>(R.id.wvHtml).onPause()
            // pauseTimers acts on every WebView in the process, not only this one, and
            // resumeTimers in onResume restarts them.
            findViewById<WebView>(R.id.wvHtml).pauseTimers()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            findViewById<WebView>(R.id.wvHtml).onResume()
            findViewById<WebView>(R.id.wvHtml).resumeTimers()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun injectCustomCss(webView: WebView) {
        val jsonObject = FeatureFlags.webView
        // Nothing is injected unless custom_css exists; custom_js on its own is ignored.
        if (jsonObject != null && jsonObject.has("custom_css")) {
            val customCss = FeatureFlags.webView.getString("custom_css")
            if (FeatureFlags.webView.has("custom_js")) {
                // customCss is quoted as a JavaScript string literal, and customJs follows
                // appendChild(style) after a statement separator.
                val customJs = FeatureFlags.webView.getString("custom_js")
                // For example, custom_css p{color:red} becomes style.innerHTML = "p{color:red}" in
                // the script.
                webView.evaluateJavascript(
                    "var style = document.createElement('style'); style.innerHTML = ${JSONObject.quote(customCss)}; document.head.appendChild(style);$customJs;",
                    null
                )
            } else {
                webView.evaluateJavascript(
                    "var style = document.createElement('style'); style.innerHTML = ${JSONObject.quote(customCss)}; document.head.appendChild(style);",
                    null
                )
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView() {
        val webSettings = findViewById<WebView>(R.id.wvHtml).settings
        // JavaScript is required for the CSS and JS injection in onPageFinished.
        webSettings.javaScriptEnabled = true
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.loadsImagesAutomatically = true
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.domStorageEnabled = true
        webSettings.setSupportMultipleWindows(false)

        findViewById<WebView>(R.id.wvHtml).loadUrl(urlLink!!)
        findViewById<WebView>(R.id.wvHtml).webChromeClient = object : WebChromeClient() {
            // Alerts and prompts keep the default WebChromeClient handling.
            override fun onJsAlert(
                view: WebView?, url: String?, message: String?, result: JsResult?,
            ): Boolean {
                return super.onJsAlert(view, url, message, result)
            }

            override fun onJsPrompt(
                view: WebView?, url: String?, message: String?, defaultValue: String?,
                result: JsPromptResult?,
            ): Boolean {
                return super.onJsPrompt(view, url, message, defaultValue, result)
            }

            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean {
                // Double check that we don't have any existing callbacks
                if (this@HtmlKtActivity.filePathCallback != null) {
                    // The earlier request is answered with null so the page is not left waiting
                    // before the new callback replaces it.
                    this@HtmlKtActivity.filePathCallback!!.onReceiveValue(null)
                    this@HtmlKtActivity.filePathCallback = null
                }
                this@HtmlKtActivity.filePathCallback = filePathCallback
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // Any MIME type is allowed; the openable category limits the picker to content
                // that can be opened as a stream.
                intent.type = "*/*"
                try {
                    startActivityForResult(intent, fileChooserRequestCode)
                } catch (e: ActivityNotFoundException) {
                    // With no picker app, the callback is dropped and false tells the WebView this
                    // callback will not be invoked.
                    this@HtmlKtActivity.filePathCallback = null
                    StoreUiHelper.showToast(this@HtmlKtActivity,
                        resources.getString(R.string.cannot_open_file_text)
                    )
                    return false
                }
                // Returning true promises the callback will be answered, which onActivityResult
                // does.
                return true
            }
        }

        findViewById<WebView>(R.id.wvHtml).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // The bar is hidden after the first page finishes and stays hidden for later
                // pages.
                if (findViewById<ProgressBar>(R.id.progressBar).isShown) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
                // Runs after every finished page, so each new page or redirect gets the styles
                // again.
                injectCustomCss(view)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // The !! throws if the WebView passes a null URL.
                handleRedirect(url!!)
            }
        }
    }

    // Handle custom registration URL redirection
    fun handleRedirect(url: String) {
        try {
            // Every starting URL is checked; the jump happens only when the flag is on, the key
            // exists and the URL contains it anywhere, for example key done matching a URL ending
            // in done?x=1.
            if (FeatureFlags.customRegistrationUrlEnabled) {
                if (FeatureFlags.customRegistration.has("on_success_redirect_key")) {
                    val urlKey = FeatureFlags.customRegistration
                        .getString("on_success_redirect_key")
                    if (url.contains(urlKey)) {
                            startActivity(Intent(this, LoginActivityKt::class.java).putExtra("source", "preLanding"))
                            DialogHelper.BackNavigator.navigateBack(this)
                            // Closing this activity keeps the web page from staying beneath the
                            // login screen.
                            finish()
                    }
                }
            }
        } catch (e: Exception) {
            // JSON lookup errors are printed and the page keeps loading.
            e.printStackTrace()
        }
    }
}

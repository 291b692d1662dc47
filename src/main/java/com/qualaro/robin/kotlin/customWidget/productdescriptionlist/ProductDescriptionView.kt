/*
 * Builds one description entry: a title text view styled from the description's title settings,
 * and a WebView that shows its HTML content. bind runs from init and inflates the template first,
 * because configureWebView, bindTitle and loadContent all look their views up by id. loadContent
 * turns the content into a full HTML document with CSS and extra markup, rewrites
 * protocol-relative and http sources to https, and passes it to loadHtml. loadHtml loads it
 * against a base URL built from the current product's handle. Most steps catch and print their own
 * exceptions.
 */
package com.qualaro.robin.kotlin.customWidget.productdescriptionlist

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.constraintlayout.widget.ConstraintLayout
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.activity.ProductDetailsActivity
import com.qualaro.robin.kotlin.data.model.response.productdescription.ProductDescriptionListResponse.ProductDescription
import com.qualaro.utils.StringUtils
import com.qualaro.widget.other.FontTextView

class ProductDescriptionView(
    context: Context, description: ProductDescription?,
    custCss: String
) : ConstraintLayout(context) {

    init {
        bind(description, custCss)
    }

    private fun bindTitle(description: ProductDescription?) {
        try {
            // The title is hidden when the description or its title is null or showTitle is not
            // true.
            if (description?.title?.showTitle == true) {
                // A null fontSize leaves the template's text size in place.
                val scale = description.title?.fontSize?.toFloat()
                if (scale != null) {
                    findViewById<FontTextView>(ViewIds.descriptionTitle).setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        scale
                    )
                }
                findViewById<FontTextView>(ViewIds.descriptionTitle).text =
                    description.title?.name
                // equals on a nullable string returns false for null and is case-sensitive, so
                // only exactly "bold" gives the bold typeface.
                if (description.title?.fontType.equals("bold")) {
                    findViewById<FontTextView>(ViewIds.descriptionTitle).typeface =
                        Typeface.DEFAULT_BOLD
                } else {
                    findViewById<FontTextView>(ViewIds.descriptionTitle).typeface =
                        Typeface.DEFAULT
                }
                // "center" centres the text and "right" aligns it to END; any other value, null
                // included, aligns it to START.
                if (description.title?.headerType.equals("center")) {
                    findViewById<FontTextView>(ViewIds.descriptionTitle).gravity = Gravity.CENTER
                } else if (description.title?.headerType.equals("right")) {
                    findViewById<FontTextView>(ViewIds.descriptionTitle).gravity = Gravity.END
                } else {
                    findViewById<FontTextView>(ViewIds.descriptionTitle).gravity = Gravity.START
                }
                findViewById<FontTextView>(ViewIds.descriptionTitle).visibility =
                    View.VISIBLE
            } else {
                findViewById<FontTextView>(ViewIds.descriptionTitle).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadContent(description: ProductDescription?, custCss: String) {
        // Caps element widths at 100% of the view, sets spacing for nested divs and fixes iframe
        // height at 180px.
        val defaultCss =
            "<style>div,img,iframe,ul,li,p,body,table{max-width:100%;}div{margin-bottom: 10px; padding-left: 10px; padding-right: 10px;}p{margin-bottom:20px; padding:0px;}" +
                    "div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}" +
                    "div > div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}" +
                    "div > div > div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;} iframe {height:180px !important;}</style>"
        val st = StringUtils.getExtraHtml()
        val productDescription = StringBuilder()
        // A non-empty custom CSS string replaces the built-in stylesheet entirely; it is not added
        // to it.
        productDescription.append(if (custCss.isNotEmpty()) custCss else defaultCss)

        // A full document gets the styles injected into its head; a fragment is wrapped in a new document
        var html = description?.content
        // For example, "<html><head></head><body>x</body></html>" gets the CSS and extra HTML
        // inserted just before </head>. A fragment such as "<p>x</p>" is wrapped in a new document
        // instead. A null content is also wrapped, and string templating puts the text null into
        // the body.
        html = if (html != null && html.contains("</body>") && html.contains("</head>")) {
            html.replace("</head>", productDescription.toString() + st + "</head>")
        } else "<!doctype html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />$productDescription</head><body>$html$st</body></html>"
        // Only a bare "<body>" tag is matched, so a full document whose body tag has attributes
        // keeps its own direction.
        if (StringUtils.getLanguageCode().equals("ar", ignoreCase = true)) {
            html = html!!.replace("<body>".toRegex(), "<body dir=\"rtl\">")
        }
        html = html!!.replace("\"//cdn.shopify".toRegex(), "\"https://cdn.shopify")
        html = html.replace("""src="//""".toRegex(), "src=\"https://")
        html = html.replace("""src="http://""".toRegex(), "src=\"https://")
        try {
            // The attribute is swapped only when the page also contains an iframe.
            if (html.contains("gesture=\"media\"") && html.contains("<iframe")) {
                html = html.replace("gesture=\"media\"", "allow=\"autoplay\"")
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        loadHtml(html!!)
    }

    private fun loadHtml(html: String) {
        try {
            // Relative links and images in the content resolve against this base URL.
            findViewById<WebView>(ViewIds.descriptionWebView).loadDataWithBaseURL(
                StringUtils.getBaseUrl(
                    ProductDetailsActivity.currentProduct.handle
                ), html, "text/html; charset=utf-8", "UTF-8",
                ""
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun bind(description: ProductDescription?, custCss: String) {
        // Inflation must come before the other steps, which find their views in this template.
        LayoutInflater.from(context).inflate(R.layout.template_description_list, this, true)
        configureWebView()
        bindTitle(description)
        loadContent(description, custCss)
    }

    /**
     * Enables JavaScript and DOM storage for embedded content and disables caching so each load
     * fetches fresh data. It turns file access off, allows mixed content in compatibility mode,
     * and starts at a 1 percent initial scale with a wide viewport.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView() {
        try {
            findViewById<WebView>(ViewIds.descriptionWebView).webChromeClient = WebChromeClient()
            findViewById<WebView>(ViewIds.descriptionWebView).settings.javaScriptEnabled = true
            findViewById<WebView>(ViewIds.descriptionWebView).settings.loadsImagesAutomatically =
                true
            findViewById<WebView>(ViewIds.descriptionWebView).settings.allowContentAccess = true
            findViewById<WebView>(ViewIds.descriptionWebView).settings.allowFileAccess = false
            findViewById<WebView>(ViewIds.descriptionWebView).settings.loadsImagesAutomatically =
                true
            findViewById<WebView>(ViewIds.descriptionWebView).settings.domStorageEnabled = true
            findViewById<WebView>(ViewIds.descriptionWebView).settings.useWideViewPort = true
            findViewById<WebView>(ViewIds.descriptionWebView).settings.cacheMode =
                WebSettings.LOAD_NO_CACHE
            findViewById<WebView>(ViewIds.descriptionWebView).settings.mixedContentMode =
                WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            findViewById<WebView>(ViewIds.descriptionWebView).setInitialScale(1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}

/*
 * Builds a cart bar that inflates its own layout, opens CartActivity when the view-cart label is
 * tapped, and styles itself from a bottom-sheet config object and app colors. Construction runs in
 * a fixed order: inflate, wire the click, read config into fields, apply padding, then color every
 * label and the cart icon. Callers fill the quantity and price labels afterwards through
 * setQuantityDetail and setTotalPriceDetail. Each styling step catches its own exceptions and
 * prints or logs them, so a bad color string leaves the bar partly styled and does not fail
 * construction.
 */
package com.qualaro.robin.kotlin.customWidget.cartbottomsheet

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.activity.CartActivity
import com.qualaro.robin.kotlin.MyApplicationKt.Companion as companion
import com.qualaro.robin.kotlin.labels.AlertKeyAccess
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import com.qualaro.widget.other.FontTextView
import app.core.model.AppConfig
import app.core.model.FeatureFlags

class CartBottomSheetWidget(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    private lateinit var  inflater: LayoutInflater
    /**
     * Read from the config's padding key and passed straight to setPadding, which takes pixels,
     * for top and bottom only.
     */
    private var paddingValue = 0 // Default padding in pixels
    /**
     * Appended after the count in setQuantityDetail; stays empty when there is no config object.
     */
    private var itemText: String? = ""
    private var viewCartText = ""
    /**
     * Empty means no bg_color was configured, and applyColors then falls back to the toolbar
     * colors.
     */
    private var backgroundColor: String? = ""
    /**
     * Used on backgrounds that isDarkColor accepts, which are the near-white ones; lightTextColor
     * goes on all others.
     */
    private var darkTextColor = "#000000"
    private var lightTextColor="#ffffff"
    init {
        inflater = LayoutInflater.from(context)
        initView()
    }
     fun initView(){
        inflater.inflate(R.layout.template_cart_bottom_sheet, this, true)
         findViewById<FontTextView>(ViewIds.viewCartTextView).setOnClickListener(View.OnClickListener {
             val intent = Intent(context, CartActivity::class.java)
             context.startActivity(intent)
         })
         // Must run before the padding and coloring below, which read the fields it fills; calling
         // it later would leave those steps using the defaults.
         loadBottomSheetConfig()
         findViewById<ConstraintLayout>(ViewIds.cartBottomSheetLayout).setPadding(0, paddingValue, 0, paddingValue)
        applyColors()
    }
    private fun applyColors() {
           // A parse failure partway through a branch skips the rest of that branch, leaving the
           // later labels and the icon unstyled.
           try{
               if (backgroundColor == "") {
                   applyToolbarColors()

               } else if (!isDarkColor(backgroundColor!!)) {
                   findViewById<ConstraintLayout>(ViewIds.cartBottomSheetLayout).setBackgroundColor(Color.parseColor(backgroundColor))
                   // applyText writes empty text into the quantity and price labels, so they stay
                   // blank until the setters below are called.
                   findViewById<FontTextView>(ViewIds.quantityDetailTextview).let { applyText(it, "","bold", lightTextColor) }
                   findViewById<FontTextView>(ViewIds.priceDetailTextView).let { applyText(it,"", "bold", lightTextColor) }
                   findViewById<FontTextView>(ViewIds.viewCartTextView).let { applyText(it, viewCartText, "bold", lightTextColor) }
                   findViewById<FontTextView>(ViewIds.emptybarView).let { applyText(it, "|", "bold", lightTextColor) }
                   setCartIconTint(lightTextColor)
               } else {
                   // Near-white backgrounds such as #FFFFFF land here and get black text and a
                   // black icon.
                   findViewById<ConstraintLayout>(ViewIds.cartBottomSheetLayout).setBackgroundColor(Color.parseColor(backgroundColor))
                   findViewById<FontTextView>(ViewIds.quantityDetailTextview).let { applyText(it,  "","bold", darkTextColor) }
                   findViewById<FontTextView>(ViewIds.priceDetailTextView).let { applyText(it, "","bold", darkTextColor) }
                   findViewById<FontTextView>(ViewIds.viewCartTextView).let { applyText(it, viewCartText, "bold", darkTextColor) }
                   findViewById<FontTextView>(ViewIds.emptybarView).let { applyText(it, "|", "bold", darkTextColor) }
                   setCartIconTint(darkTextColor)
               }
           }
           catch (ex:Exception){
               ex.printStackTrace()
           }
    }

    /**
     * When the toolbar content color is light, it becomes the background and the toolbar color
     * goes on the text and icon. Otherwise the primary color is the background and the toolbar
     * content color goes on the text and icon.
     */
    private fun applyToolbarColors(){
        try {
            if (StoreUiHelper.isLightColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR))) {
                if(AppConfig.TOOLBAR_CONTENT_COLOR!=null) {
                    findViewById<ConstraintLayout>(ViewIds.cartBottomSheetLayout).setBackgroundColor(
                        Color.parseColor(
                            AppConfig.TOOLBAR_CONTENT_COLOR
                        )
                    )
                    findViewById<FontTextView>(ViewIds.quantityDetailTextview).let {
                        applyText(
                            it,
                            "",
                            "bold",
                            AppConfig.TOOLBAR_COLOR
                        )
                    }
                    findViewById<FontTextView>(ViewIds.priceDetailTextView).let {
                        applyText(
                            it,
                            "",
                            "bold",
                            AppConfig.TOOLBAR_COLOR
                        )
                    }
                    findViewById<FontTextView>(ViewIds.viewCartTextView).let {
                        applyText(
                            it,
                            viewCartText,
                            "bold",
                            AppConfig.TOOLBAR_COLOR
                        )
                    }
                    findViewById<FontTextView>(ViewIds.emptybarView).let {
                        applyText(
                            it,
                            "|",
                            "bold",
                            AppConfig.TOOLBAR_COLOR
                        )
                    }
                    setCartIconTint(AppConfig.TOOLBAR_COLOR)
                }
            } else {
                if(AppConfig.TOOLBAR_CONTENT_COLOR!=null) {
                    findViewById<ConstraintLayout>(ViewIds.cartBottomSheetLayout).setBackgroundColor(
                        Color.parseColor(
                            AppConfig.PRIMARY_COLOR
                        )
                    )
                    findViewById<FontTextView>(ViewIds.quantityDetailTextview).let {
                        applyText(
                            it,
                            "",
                            "bold",
                            AppConfig.TOOLBAR_CONTENT_COLOR
                        )
                    }
                    findViewById<FontTextView>(ViewIds.priceDetailTextView).let {
                        applyText(
                            it,
                            "",
                            "bold",
                            AppConfig.TOOLBAR_CONTENT_COLOR
                        )
                    }
                    findViewById<FontTextView>(ViewIds.viewCartTextView).let {
                        applyText(
                            it,
                            viewCartText,
                            "bold",
                            AppConfig.TOOLBAR_CONTENT_COLOR
                        )
                    }
                    findViewById<FontTextView>(ViewIds.emptybarView).let {
                        applyText(
                            it,
                            "|",
                            "bold",
                            AppConfig.TOOLBAR_CONTENT_COLOR
                        )
                    }
                    setCartIconTint(AppConfig.TOOLBAR_CONTENT_COLOR)
                }
            }
        }
        catch (ex:Exception){
            ex.printStackTrace()
        }


    }
    private fun loadBottomSheetConfig() {
        try {
            // With no config object every field keeps its default: zero padding, empty texts, and
            // the toolbar-color fallback.
            if (FeatureFlags.bottomSheetObject != null) {
                // Text values
                viewCartText =
                    StringUtils.fetchTranslation(
                        AlertKeyAccess.viewCartKey(),
                        resources.getString(R.string.str_live_video_view_cart)
                    )
                // Both texts come from fetchTranslation, which is given a key and the matching
                // string resource.
                itemText =
                    StringUtils.fetchTranslation(AlertKeyAccess.itemTextKey(), resources.getString(R.string.item_text))
                if (FeatureFlags.bottomSheetObject.has("bg_color")) {
                    backgroundColor = FeatureFlags.bottomSheetObject.getString("bg_color")

                }
                if (FeatureFlags.bottomSheetObject.has("text_size")) {
                    val textSize = FeatureFlags.bottomSheetObject.getInt("text_size")
                }
                // The keys are read in order, and a padding value that is not a number throws
                // JSONException, caught below, leaving paddingValue at 0 while the earlier values
                // stay set.
                if (FeatureFlags.bottomSheetObject.has("padding")) {
                    paddingValue = FeatureFlags.bottomSheetObject.getInt("padding")
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

     /**
      * Example: itemCount "3" with itemText "items" gives "3 items"; with an empty itemText it
      * gives "3 " with a trailing space.
      */
     fun setQuantityDetail(itemCount:String) {
         findViewById<FontTextView>(ViewIds.quantityDetailTextview).text =  itemCount+ " "+itemText
    }
    /**
     * The price string is shown exactly as given.
     */
    fun setTotalPriceDetail(price:String) {
        findViewById<FontTextView>(ViewIds.priceDetailTextView).text =  price
    }

    /**
     * Brightness is 1 minus the 0.299/0.587/0.114 weighted sum of the channels over 255, and the
     * result is true below 0.2, that is for weighted sums above 204. White gives 0 and returns
     * true; black gives 1 and returns false; #808080 gives about 0.498 and returns false. Strings
     * that Color.parseColor rejects throw IllegalArgumentException.
     */
    fun isDarkColor(bgColor: String): Boolean {
        val color: Int = Color.parseColor(bgColor)
        val red: Double = Color.red(color) * 0.299
        val green: Double = Color.green(color) * 0.587
        val blue: Double = Color.blue(color) * 0.114
        val brightness: Double = 1 - (red + green + blue) / 255
        return brightness < 0.2
    }

     fun setCartIconTint( imageColor: String) {
        try {
            // A fresh drawable is loaded on each call, and mutate keeps the tint from reaching
            // other drawables loaded from the same resource.
            val drawable = ContextCompat.getDrawable(context, R.drawable.ic_shopping_cart)
            val wrappedDrawable = DrawableCompat.wrap(drawable!!)
            DrawableCompat.setTint(wrappedDrawable.mutate(), android.graphics.Color.parseColor(imageColor))
            // Set the bounds of the drawable
            val width: Int = wrappedDrawable.getIntrinsicWidth()
            val height: Int = wrappedDrawable.getIntrinsicHeight()
            wrappedDrawable.setBounds(0, 0, width, height)
            // The icon goes in the right-hand slot, after the view-cart text.
            findViewById<FontTextView>(ViewIds.viewCartTextView).setCompoundDrawables(
                null,
                null,
                 wrappedDrawable,
                null
            )
        }
        catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Text size is always set to 16sp. Only the exact string "bold" makes the text bold, keeping
     * the view's current typeface family.
     */
    private fun applyText(
        textView: FontTextView,
        text: String,
        textStyle: String,
        textColor: String,
    ) {
        try {

            textView.text = text
            textView.setTextColor(Color.parseColor(textColor))

            if (textStyle == "bold") {
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD)
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)


        } catch (ex: Exception) {
           companion.logException(ex,false)
        }
    }
}

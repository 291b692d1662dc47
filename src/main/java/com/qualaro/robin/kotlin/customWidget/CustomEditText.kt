package com.qualaro.robin.kotlin.customWidget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.qualaro.robin.kotlin.session.Session.FontConfig

/**
 * CustomEditText is a custom implementation of the AppCompatEditText class that allows for
 * applying custom typeface styles based on the session's configuration of font paths.
 *
 * @constructor Initializes a new instance of CustomEditText with the provided context and attributes.
 * @param context The context of the application.
 * @param attributeSet The attribute set containing the attributes for the EditText.
 */
class CustomEditText(context: Context, attributeSet: AttributeSet) :
    AppCompatEditText(context, attributeSet) {

    /**
     * Applies the custom typeface to the EditText based on the session's configuration
     * and the EditText's typeface style (bold, italic, or default).
     */
    private fun applyTypeface(context: Context) {
        // Apply custom TypeFace
        if (FontConfig.regularFontPath() != null) {
            // The fallback is stored in the shared session config, so it also applies to every
            // widget inflated later.
            if (FontConfig.italicFontPath() == null) {
                FontConfig.setItalicFontPath(FontConfig.regularFontPath())
            }
            if (FontConfig.boldFontPath() == null) {
                FontConfig.setBoldFontPath(FontConfig.regularFontPath())
            }
            // BOLD_ITALIC matches neither branch and gets the regular font.
            val typefaceCustom = when (typeface?.style) {
                Typeface.BOLD -> Typeface.createFromAsset(
                    context.assets, FontConfig.boldFontPath()
                )

                Typeface.ITALIC -> Typeface.createFromAsset(
                    context.assets, FontConfig.italicFontPath()
                )

                else -> Typeface.createFromAsset(
                    context.assets, FontConfig.regularFontPath()
                )
            }
            // The one-argument setter adds no synthetic bold or skew on top of the chosen file.
            typeface = typefaceCustom
        } else {
            if (typeface != null && FontConfig.boldFontPath() != null && typeface.style == Typeface.BOLD) {
                typeface = Typeface.createFromAsset(context.assets, FontConfig.boldFontPath())
            }
        }
    }

    /**
     * The superclass constructor has already applied textStyle from XML, so the style read here
     * reflects the layout.
     */
    init {
        applyTypeface(context)
    }
}

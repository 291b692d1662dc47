package com.qualaro.robin.kotlin.customWidget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.qualaro.robin.kotlin.session.Session.FontConfig

/**
 * CustomTextView is a custom implementation of the AppCompatTextView class that allows for
 * applying custom typeface styles based on the session's configuration of font paths.
 *
 * @constructor Initializes a new instance of CustomTextView with the provided context and attributes.
 * @param context The context of the application.
 * @param attributeSet The attribute set containing the attributes for the TextView.
 */
class CustomTextView(context: Context, attributeSet: AttributeSet) :
    AppCompatTextView(context, attributeSet) {

    /**
     * Applies the custom typeface to the TextView based on the session's configuration
     * and the TextView's typeface style (bold, italic, or default).
     */
    private fun applyTypeface(context: Context) {
        // Apply custom TypeFace
        if (FontConfig.regularFontPath() != null) {
            // Writes the fallback into the shared session config, so later widgets find italic
            // already set.
            if (FontConfig.italicFontPath() == null) {
                FontConfig.setItalicFontPath(FontConfig.regularFontPath())
            }
            if (FontConfig.boldFontPath() == null) {
                FontConfig.setBoldFontPath(FontConfig.regularFontPath())
            }
            // Only an exact BOLD or ITALIC style gets its own file; BOLD_ITALIC uses the regular
            // font.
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
            // The one-argument setter applies no synthetic bold or skew over the chosen file.
            typeface = typefaceCustom
        } else {
            // Without a regular font, only bold text changes; other styles keep the inflated
            // typeface.
            if (typeface != null && FontConfig.boldFontPath() != null && typeface.style == Typeface.BOLD) {
                typeface = Typeface.createFromAsset(context.assets, FontConfig.boldFontPath())
            }
        }
    }

    init {
        applyTypeface(context)
    }
}

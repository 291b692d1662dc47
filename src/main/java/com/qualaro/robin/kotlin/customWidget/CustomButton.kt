package com.qualaro.robin.kotlin.customWidget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.qualaro.robin.kotlin.session.Session.FontConfig

/**
 * CustomButton is a custom implementation of the AppCompatButton class that allows for
 * applying custom typeface styles based on the session's configuration of font paths.
 *
 * @constructor Initializes a new instance of CustomButton with the provided context and attributes.
 * @param context The context of the application.
 * @param attributeSet The attribute set containing the attributes for the Button.
 */
class CustomButton(context: Context, attributeSet: AttributeSet) :
    AppCompatButton(context, attributeSet) {

    /**
     * Applies the custom typeface to the button based on the session's configuration.
     * It checks if the regular font path is set and sets the appropriate typeface
     * based on the button's typeface style (bold, italic, or default).
     */
    private fun applyTypeface(context: Context) {
        // Apply custom TypeFace
        if (FontConfig.regularFontPath() != null) {
            // Writes the fallback into the shared session config, so every later widget finds
            // italic already set.
            if (FontConfig.italicFontPath() == null) {
                FontConfig.setItalicFontPath(FontConfig.regularFontPath())
            }
            if (FontConfig.boldFontPath() == null) {
                FontConfig.setBoldFontPath(FontConfig.regularFontPath())
            }
            // Only an exact BOLD or ITALIC style gets its own file; BOLD_ITALIC falls through to
            // the regular font.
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
            typeface = typefaceCustom
        } else {
            // Without a regular font, only bold text is replaced; other styles keep the typeface
            // from inflation.
            if (typeface != null && FontConfig.boldFontPath() != null && typeface.style == Typeface.BOLD) {
                typeface = Typeface.createFromAsset(context.assets, FontConfig.boldFontPath())
            }
        }
    }

    /**
     * Runs after the superclass constructor has applied the XML textStyle, which the style check
     * relies on.
     */
    init {
        applyTypeface(context)
    }
}

package com.qualaro.robin.kotlin.customWidget

import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText
import com.qualaro.robin.kotlin.session.Session.FontConfig

/**
 * CustomTextInputEditText is a custom implementation of the TextInputEditText class that allows for
 * applying custom typeface styles based on the session's configuration of font paths.
 *
 * @constructor Initializes a new instance of CustomTextInputEditText with the provided context and attributes.
 * @param context The context of the application.
 * @param attributeSet The attribute set containing the attributes for the TextInputEditText.
 */
class CustomTextInputEditText(context: Context, attributeSet: AttributeSet) :
    TextInputEditText(context, attributeSet) {

    /**
     * Applies the custom typeface to the TextInputEditText based on the session's configuration
     * and the field's typeface style (bold, italic, or default).
     */
    private fun applyTypeface(context: Context) {
        // Apply custom TypeFace
        if (FontConfig.regularFontPath() != null) {
            // Stored in the shared session config, so once any widget fills it, every later one
            // skips this step.
            if (FontConfig.italicFontPath() == null) {
                FontConfig.setItalicFontPath(FontConfig.regularFontPath())
            }
            if (FontConfig.boldFontPath() == null) {
                FontConfig.setBoldFontPath(FontConfig.regularFontPath())
            }
            // BOLD_ITALIC matches neither branch and falls back to the regular file.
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
            // No regular font: only bold text gets the custom file, and other styles stay as
            // inflated.
            if (typeface != null && FontConfig.boldFontPath() != null && typeface.style == Typeface.BOLD) {
                typeface = Typeface.createFromAsset(context.assets, FontConfig.boldFontPath())
            }
        }
    }

    /** Limits the field to this many characters. */
    fun setMaxLength(length: Int) {
        filters = arrayOf(InputFilter.LengthFilter(length))
    }

    /**
     * Runs once, after the superclass has applied the XML textStyle; a typeface set later in code
     * is not revisited.
     */
    init {
        applyTypeface(context)
    }
}

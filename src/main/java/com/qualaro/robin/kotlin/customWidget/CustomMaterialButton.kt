package com.qualaro.robin.kotlin.customWidget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.qualaro.robin.kotlin.session.Session.FontConfig

/**
 * CustomMaterialButton is a custom implementation of the MaterialButton class that allows for
 * applying custom typeface styles based on the session's configuration of font paths.
 *
 * @constructor Initializes a new instance of CustomMaterialButton with the provided context and attributes.
 * @param context The context of the application.
 * @param attributeSet The attribute set containing the attributes for the MaterialButton.
 */
class CustomMaterialButton(context: Context, attributeSet: AttributeSet) :
    MaterialButton(context, attributeSet) {

    /**
     * Applies the custom typeface to the button based on the session's configuration.
     * It checks if the regular font path is set and sets the appropriate typeface
     * based on the button's typeface style (bold, italic, or default).
     */
    private fun applyTypeface(context: Context) {
        // Apply custom TypeFace
        if (FontConfig.regularFontPath() != null) {
            // Both fallbacks change the shared session config rather than a local value, so later
            // widgets see them as already set.
            if (FontConfig.italicFontPath() == null) {
                FontConfig.setItalicFontPath(FontConfig.regularFontPath())
            }
            if (FontConfig.boldFontPath() == null) {
                FontConfig.setBoldFontPath(FontConfig.regularFontPath())
            }
            // An exact BOLD or ITALIC style selects its own file; BOLD_ITALIC and every other
            // style use the regular path.
            val typefaceCustom = when (typeface?.style) {
                // createFromAsset throws if the path names no asset, so construction of the view
                // fails.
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
            // With no regular font, only bold text is replaced; other styles keep the inflated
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

package com.qualaro.robin.kotlin.customWidget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout

/**
 * CustomTextInputLayout is a subclass of the TextInputLayout class that adds no behavior
 * of its own.
 *
 * @constructor Initializes a new instance of CustomTextInputLayout with the provided context and attributes.
 * @param context The context of the application.
 * @param attributeSet The attribute set containing the attributes for the TextInputLayout.
 */
class CustomTextInputLayout(context: Context, attributeSet: AttributeSet) :
    TextInputLayout(context, attributeSet)

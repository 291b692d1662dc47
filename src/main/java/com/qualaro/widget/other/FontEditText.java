/*
 * Text input that runs FontTextView.applyStoreFont on itself when built, so its text shows the
 * store font for its style.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text input in the store's font.
 */
public class FontEditText extends AppCompatEditText {

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontTextView.applyStoreFont(this);
    }
}

/*
 * Button that runs FontTextView.applyStoreFont on itself when built, taking the store font for its
 * style.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button in the store's font.
 */
public class FontButton extends AppCompatButton {

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontTextView.applyStoreFont(this);
    }
}

package com.qualaro.widget.other;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.qualaro.robin.kotlin.session.Session;

/**
 * Text view in the store's font.
 */
public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context) {
        super(context);
        applyStoreFont(this);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStoreFont(this);
    }

    /**
     * Gives the store font to every text view inside the given view, such as the labels of a
     * bottom navigation bar.
     */
    public static void applyFont(Context context, View view) {
        if (view instanceof TextView) {
            applyStoreFont((TextView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(context, group.getChildAt(i));
            }
        }
    }

    /**
     * With a regular store font, bold text takes the bold file and italic text the italic one,
     * each falling back to the regular file (written back into the session's font config), and
     * any other style takes the regular file. Without a regular font only bold text changes, to
     * the bold file when there is one.
     */
    static void applyStoreFont(TextView view) {
        Typeface current = view.getTypeface();
        int style = current == null ? Typeface.NORMAL : current.getStyle();
        String regular = Session.FontConfig.regularFontPath();
        if (regular != null) {
            if (Session.FontConfig.italicFontPath() == null) {
                Session.FontConfig.setItalicFontPath(regular);
            }
            if (Session.FontConfig.boldFontPath() == null) {
                Session.FontConfig.setBoldFontPath(regular);
            }
            String path;
            if (style == Typeface.BOLD) {
                path = Session.FontConfig.boldFontPath();
            } else if (style == Typeface.ITALIC) {
                path = Session.FontConfig.italicFontPath();
            } else {
                path = regular;
            }
            view.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), path));
        } else if (current != null && style == Typeface.BOLD && Session.FontConfig.boldFontPath() != null) {
            view.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), Session.FontConfig.boldFontPath()));
        }
    }
}

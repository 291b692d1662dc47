package com.qualaro.widget.other;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The search bar under the home toolbar: a rounded box with a search icon, a hint and an
 * image-search button. Tapping the box opens search; the image-search button starts a search by
 * picture and is shown instead of the icon when the store enables it.
 */
public class SearchLayout extends LinearLayout {

    /** The icons of the bar inflated last, which the home screen shows or hides. */
    public static ImageView searchIcon;
    public static ImageButton imageSearchButton;

    private final FontTextView hintText;

    public SearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(8 * density);
        setPadding(padding, padding, padding, padding);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(padding, 0, padding, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(padding);
        box.setBackground(background);
        box.setDuplicateParentStateEnabled(true);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(40 * density)));

        int iconSize = Math.round(24 * density);
        ImageView icon = new ImageView(context);
        icon.setImageResource(android.R.drawable.ic_menu_search);
        icon.setColorFilter(Color.GRAY);
        box.addView(icon, new LayoutParams(iconSize, iconSize));

        hintText = new FontTextView(context);
        hintText.setTextColor(Color.GRAY);
        hintText.setSingleLine(true);
        hintText.setPadding(padding, 0, padding, 0);
        box.addView(hintText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        ImageButton imageSearch = new ImageButton(context);
        imageSearch.setImageResource(android.R.drawable.ic_menu_camera);
        imageSearch.setColorFilter(Color.GRAY);
        imageSearch.setBackgroundColor(Color.TRANSPARENT);
        imageSearch.setVisibility(View.GONE);
        box.addView(imageSearch, new LayoutParams(iconSize, iconSize));

        searchIcon = icon;
        imageSearchButton = imageSearch;
    }

    public void setHint(String hint) {
        hintText.setText(hint);
    }
}

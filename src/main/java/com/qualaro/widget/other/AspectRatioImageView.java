/*
 * Lets the normal image view measure first, then overrides only the height, as width times ratio.
 * This happens only while the ratio is enabled and positive. Each setter requests a new layout so
 * a change shows at once.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that, once its aspect ratio is enabled, takes its height from its width: height =
 * width x ratio.
 */
public class AspectRatioImageView extends AppCompatImageView {

    private boolean aspectRatioEnabled = false;
    private float aspectRatio = 1f;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatioEnabled(boolean enabled) {
        aspectRatioEnabled = enabled;
        requestLayout();
    }

    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatioEnabled && aspectRatio > 0) {
            int width = getMeasuredWidth();
            // A 300 px wide view with ratio 0.5 gets a height of Math.round(150.0) = 150, while a
            // ratio of 0 or below keeps the height measured above.
            setMeasuredDimension(width, Math.round(width * aspectRatio));
        }
    }
}

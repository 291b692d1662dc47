package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * View pager whose pages glide into place more slowly than the platform's, for image slides.
 */
public class SlowViewPager extends ViewPager {

    private static final int SCROLL_DURATION_MS = 600;

    public SlowViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewPager keeps its scroller in a private field; when it cannot be replaced the pager
        // keeps the usual speed.
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new SlowScroller(context));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static class SlowScroller extends Scroller {

        SlowScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, SCROLL_DURATION_MS);
        }
    }
}

/*
 * Lays a ViewPager over the full frame with a row of page dots pinned to its bottom, and fills
 * both only when setData is called. setData sizes the widget from the screen width, builds a fresh
 * adapter and dots, and restarts the auto-advance timer. The advance runnable, the page-change
 * listener and the window attach and detach callbacks share the items list, interval and
 * autoScroll flag. Swipes and timed moves both pass through onPageSelected, which keeps the lit
 * dot on the shown page.
 */
package com.qualaro.widget.slider;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.qualaro.utils.StoreUiHelper;

import model.ActionItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An image slider widget: one page per action item, full width and as high as the first item's
 * aspect ratio (width / height, 2 by default) asks, with page dots below. While on screen it moves
 * to the next page every "interval" seconds (4 by default) unless the config sets autoScroll to
 * false. A tap reports the page's action item.
 */
public class SliderWidget extends FrameLayout {

    public interface OnItemClickedListener {
        void onItemClicked(ActionItem actionItem);
    }

    private final ViewPager pager;
    private final LinearLayout dots;
    private List<ActionItem> items = new ArrayList<>();
    private OnItemClickedListener listener;
    private long intervalMillis = 4000;
    private boolean autoScroll = true;

    /**
     * Re-posts itself on every run, so one post keeps the cycle going until removeCallbacks. The
     * modulo wraps the last page to the first: with 3 items, page 2 goes to (2+1)%3 = 0. With one
     * item or none it keeps rescheduling without moving.
     */
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (items.size() > 1) pager.setCurrentItem((pager.getCurrentItem() + 1) % items.size(), true);
            postDelayed(this, intervalMillis);
        }
    };

    public SliderWidget(Context context) {
        super(context);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dots = new LinearLayout(context);
        LayoutParams dotsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dotsParams.bottomMargin = StoreUiHelper.dpToPx(6.0);
        addView(dots, dotsParams);
        // Covers swipes, timed advances and the page-0 start alike, so the dots never need
        // updating anywhere else.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markDot(position);
            }
        });
    }

    public void setOnItemClickedListener(OnItemClickedListener listener) {
        this.listener = listener;
    }

    public void setData(List<ActionItem> items, JSONObject config) {
        // A null list becomes empty, so the adapter reports 0 pages instead of failing.
        this.items = items == null ? new ArrayList<ActionItem>() : items;
        autoScroll = config == null || config.optBoolean("autoScroll", true);
        // The interval is at least one second: a config interval of 0 or less gives 1000 ms, and 3
        // gives 3000 ms.
        intervalMillis = 1000L * Math.max(1, config == null ? 4 : config.optInt("interval", 4));
        // A missing or non-positive first ratio falls back to 2.0; on a 1080 px wide screen that
        // gives a height of 1080 / 2 = 540 px.
        double ratio = !this.items.isEmpty() && this.items.get(0).getAspectRatio() > 0 ? this.items.get(0).getAspectRatio() : 2.0;
        int height = (int) (getResources().getDisplayMetrics().widthPixels / ratio);
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Layout params are null until a parent has given some, so new ones are made here.
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = height;
        }
        setLayoutParams(lp);
        pager.setAdapter(new SlideAdapter());
        dots.removeAllViews();
        int size = StoreUiHelper.dpToPx(7.0);
        // The size check inside the loop condition means a single slide gets no dots at all, and
        // markDot then has no children to paint.
        for (int i = 0; this.items.size() > 1 && i < this.items.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            dots.addView(dot, params);
        }
        // A new adapter starts on page 0, so the first dot is lit to match.
        markDot(0);
        restartAutoScroll();
    }

    private void markDot(int position) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Each dot gets its own drawable, so colouring one never affects the others.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == position ? Color.WHITE : Color.argb(128, 255, 255, 255));
            dots.getChildAt(i).setBackground(circle);
        }
    }

    private void restartAutoScroll() {
        // Removing first keeps repeated setData or attach calls from stacking several advance
        // runnables.
        removeCallbacks(advance);
        // While detached nothing is posted; onAttachedToWindow calls this again to start the
        // timer.
        if (autoScroll && isAttachedToWindow()) postDelayed(advance, intervalMillis);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the cycle while off screen, since advance would otherwise go on re-posting itself.
        removeCallbacks(advance);
        super.onDetachedFromWindow();
    }

    private class SlideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key object is its ImageView, as returned by instantiateItem.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final ActionItem item = items.get(position);
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription(item.getName());
            Glide.with(getContext()).load(item.getImageUrl()).into(image);
            image.setOnClickListener(v -> {
                // The listener is read at tap time, so one set after setData still receives taps.
                if (listener != null) listener.onItemClicked(item);
            });
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return image;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}

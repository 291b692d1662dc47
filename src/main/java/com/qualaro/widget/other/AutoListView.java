package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List view as tall as all its rows, for lists placed inside a scrolling page.
 */
public class AutoListView extends ListView {

    public AutoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a measure spec can carry, so every row is measured.
        int fullHeight = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, fullHeight);
    }
}

package com.qualaro.widget.horizontalview;

import android.content.Context;

/**
 * Tap reporting for horizontal strips, such as the sub-collections above a collection's products.
 */
public class HorizontalItemClickListener extends RecyclerItemClickListener {

    public HorizontalItemClickListener(Context context, OnItemClickListener listener) {
        super(context, listener);
    }
}

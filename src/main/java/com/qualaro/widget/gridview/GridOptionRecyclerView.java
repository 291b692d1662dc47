package com.qualaro.widget.gridview;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * The grid layout of option-value chips, spanCount to a row.
 */
public class GridOptionRecyclerView extends GridLayoutManager {

    public GridOptionRecyclerView(int spanCount, Context context) {
        super(context, spanCount);
    }
}

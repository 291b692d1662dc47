package com.qualaro.robin.adapters;

import android.content.Context;

import app.data.model.PageResult;

import java.util.List;

/**
 * Store pages found by a search; a row shows the page name.
 */
public class PageSearchAdapter extends SearchTextAdapter<PageResult> {

    public PageSearchAdapter(Context context, List<PageResult> items) {
        super(context, items);
    }

    /** The search screen's name for setItems. */
    public void setPages(List<PageResult> items) {
        setItems(items);
    }

    @Override
    String textOf(PageResult item) {
        return item.getName();
    }
}

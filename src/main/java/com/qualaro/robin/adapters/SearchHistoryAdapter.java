package com.qualaro.robin.adapters;

import android.content.Context;

/**
 * Recent search terms of the search page, newest first as the caller loads them. Taps are handled
 * by the list's item click listener.
 */
public class SearchHistoryAdapter extends SearchTextAdapter<String> {

    public SearchHistoryAdapter(Context context) {
        super(context, null);
    }

    @Override
    String textOf(String item) {
        return item;
    }
}

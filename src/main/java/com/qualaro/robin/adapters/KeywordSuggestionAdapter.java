/*
 * Shows suggested keywords as item_keyword rows, with the keyword itself as the text. The bell
 * icon needs two things, both checked on each bind: a SearchFragment passed at construction and
 * the global savedSearchNotifEnabled flag. Toggling the flag therefore changes rows the next time
 * they are drawn. setItems and setKeywords replace the list without notifying.
 */
package com.qualaro.robin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaro.robin.R;
import com.qualaro.robin.fragment.SearchFragment;

import app.core.model.FeatureFlags;

import java.util.ArrayList;
import java.util.List;

/**
 * Keywords suggested while typing a search. When hosted by the search tab and saved-search alerts
 * are on, each keyword has a bell that subscribes to new products for it.
 */
public class KeywordSuggestionAdapter extends BaseAdapter {

    private final Context context;
    private final SearchFragment fragment;
    private List<String> items;

    public KeywordSuggestionAdapter(Context context, List<String> items, SearchFragment fragment) {
        this.context = context;
        this.items = items == null ? new ArrayList<String>() : items;
        this.fragment = fragment;
    }

    /**
     * A null list is stored as empty. The caller must call notifyDataSetChanged to see the new
     * items.
     */
    public void setItems(List<String> items) {
        this.items = items == null ? new ArrayList<String>() : items;
    }

    /** The search screen's name for setItems. */
    public void setKeywords(List<String> items) {
        setItems(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_keyword, parent, false);
        }
        final String keyword = items.get(position);
        ((TextView) convertView.findViewById(R.id.keyword_text)).setText(keyword);
        ImageView action = convertView.findViewById(R.id.keyword_action);
        // Both branches set visibility, because a recycled row may have shown the bell while the
        // flag was on.
        if (fragment != null && FeatureFlags.savedSearchNotifEnabled) {
            action.setVisibility(View.VISIBLE);
            action.setImageResource(android.R.drawable.ic_popup_reminder);
            // A tap subscribes to this row's keyword, which is captured at bind time.
            action.setOnClickListener(v -> fragment.subscribeKeyword(keyword));
        } else {
            action.setVisibility(View.GONE);
        }
        return convertView;
    }
}

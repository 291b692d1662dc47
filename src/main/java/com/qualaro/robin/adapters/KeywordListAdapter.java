/*
 * Builds one item_keyword row per subscribed keyword and appends the count of recent product ids
 * in brackets when there are any. The close icon appears only when the adapter was made removable
 * and was given a SearchFragment. A tap on it hands the keyword to that fragment to unsubscribe.
 * The list is fixed at construction.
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

import app.data.model.KeywordItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The keywords the customer is subscribed to, with the number of products added since. With
 * removable set and a search tab to tell, a row has an icon that unsubscribes the keyword.
 */
public class KeywordListAdapter extends BaseAdapter {

    private final Context context;
    private final List<KeywordItem> items;
    private final boolean removable;
    private final SearchFragment fragment;

    public KeywordListAdapter(Context context, List<KeywordItem> items, boolean removable, SearchFragment fragment) {
        this.context = context;
        this.items = items == null ? new ArrayList<KeywordItem>() : items;
        this.removable = removable;
        this.fragment = fragment;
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
        final KeywordItem item = items.get(position);
        // A null recent-product list counts as zero, so the keyword is shown bare; with three ids
        // it reads "keyword (3)".
        int added = item.getRecentProductId() == null ? 0 : item.getRecentProductId().size();
        ((TextView) convertView.findViewById(R.id.keyword_text))
                .setText(added > 0 ? item.getKeyword() + " (" + added + ")" : item.getKeyword());
        ImageView action = convertView.findViewById(R.id.keyword_action);
        // The icon is hidden when either condition fails, so an adapter built without a fragment
        // never calls into one.
        if (removable && fragment != null) {
            action.setVisibility(View.VISIBLE);
            action.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            // The listener captures this row's item and replaces the one bound when the view was
            // last used.
            action.setOnClickListener(v -> fragment.unsubscribeKeyword(item.getKeyword()));
        } else {
            action.setVisibility(View.GONE);
        }
        return convertView;
    }
}

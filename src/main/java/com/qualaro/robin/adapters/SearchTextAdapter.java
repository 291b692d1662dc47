/*
 * Base for simple one-line search lists: a subclass says which text an item shows, and this class
 * inflates item_search_text and writes that text into its item_text view. setItems replaces the
 * list, turning null into an empty one, and notifies the list view right away.
 */
package com.qualaro.robin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.robin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Things of one kind a search shows (past searches, articles, collections, pages); a row shows each
 * one's name.
 */
public abstract class SearchTextAdapter<T> extends BaseAdapter {

    private final Context context;
    /**
     * Never null; both the constructor and setItems replace a null argument with an empty list.
     */
    private List<T> items;

    SearchTextAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items == null ? new ArrayList<T>() : items;
    }

    public void setItems(List<T> items) {
        this.items = items == null ? new ArrayList<T>() : items;
        notifyDataSetChanged();
    }

    /** The name a row shows. */
    abstract String textOf(T item);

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
        // The position serves as the id, so ids shift when the items change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_text, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_text)).setText(textOf(items.get(position)));
        return convertView;
    }
}

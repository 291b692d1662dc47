package com.qualaro.robin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.robin.R;

import app.data.model.CollectionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Collections suggested while typing a search; a row shows the collection title.
 */
public class CollectionSearchAdapter extends BaseAdapter {

    private final Context context;
    private List<CollectionItem> items;

    public CollectionSearchAdapter(Context context, List<CollectionItem> items) {
        this.context = context;
        this.items = items == null ? new ArrayList<CollectionItem>() : items;
    }

    public void setItems(List<CollectionItem> items) {
        this.items = items == null ? new ArrayList<CollectionItem>() : items;
        notifyDataSetChanged();
    }

    /** The search screen's name for setItems. */
    public void setCollections(List<CollectionItem> items) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_text, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_text)).setText(items.get(position).getTitle());
        return convertView;
    }
}

/*
 * Backs a plain list view with one row per specification map. Each row is inflated from
 * item_attribute and filled by AttributesAdapter.bind, so it shares its layout and binding with
 * the RecyclerView version. Data arrives through setAttributes, which replaces the whole list and
 * asks the list view to redraw.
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
import java.util.HashMap;
import java.util.List;

/**
 * The product's specifications, each a map with "Title" and "Value", as a list.
 */
public class AttributeAdapter extends BaseAdapter {

    private final Context context;
    private List<HashMap<String, String>> attributes = new ArrayList<>();

    public AttributeAdapter(Context context) {
        this.context = context;
    }

    public void setAttributes(List<HashMap<String, String>> attributes) {
        // A null list is stored as an empty one, so getCount returns 0 instead of throwing. A
        // non-null list is held by reference as given.
        this.attributes = attributes == null ? new ArrayList<HashMap<String, String>>() : attributes;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return attributes.size();
    }

    @Override
    public Object getItem(int position) {
        return attributes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_attribute, parent, false);
        }
        AttributesAdapter.bind(convertView, attributes.get(position));
        return convertView;
    }
}

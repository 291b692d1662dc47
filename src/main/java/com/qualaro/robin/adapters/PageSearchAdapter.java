package com.qualaro.robin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.robin.R;

import app.data.model.PageResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Store pages found by a search; a row shows the page name.
 */
public class PageSearchAdapter extends BaseAdapter {

    private final Context context;
    private List<PageResult> items;

    public PageSearchAdapter(Context context, List<PageResult> items) {
        this.context = context;
        this.items = items == null ? new ArrayList<PageResult>() : items;
    }

    public void setItems(List<PageResult> items) {
        this.items = items == null ? new ArrayList<PageResult>() : items;
        notifyDataSetChanged();
    }

    /** The search screen's name for setItems. */
    public void setPages(List<PageResult> items) {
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
        ((TextView) convertView.findViewById(R.id.item_text)).setText(items.get(position).getName());
        return convertView;
    }
}

/*
 * Shows action items as rows inflated from item_image_text in a ListView, with a BaseAdapter over
 * the list setData stores. onMeasure gives the ListView an AT_MOST height so large that it
 * measures every row and takes their total height instead of scrolling inside itself. Rows are
 * reused through convertView, so every bind sets the text and the icon's visibility again.
 */
package com.qualaro.widget.dynamic.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qualaro.robin.R;

import app.core.model.Widget;
import model.ActionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A list widget: each action item's name, with its icon when it has one. It is as tall as all its
 * rows, since it sits in the scrolling page. Taps go to the item click listener.
 */
public class ListWidget extends ListView {

    private List<ActionItem> items = new ArrayList<>();

    public ListWidget(Context context) {
        super(context);
    }

    public void setData(List<ActionItem> items, Widget widget) {
        // A null list becomes empty; a new adapter is set on each call so the rows are rebuilt.
        this.items = items == null ? new ArrayList<ActionItem>() : items;
        setAdapter(new RowAdapter());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size the 30 size bits of a MeasureSpec hold, since
        // the top two bits carry the mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    private class RowAdapter extends BaseAdapter {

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
            // The position serves as id, so ids do not follow items across setData calls.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when the ListView has no old row to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_image_text, parent, false);
            }
            ActionItem item = items.get(position);
            ((TextView) convertView.findViewById(R.id.item_text)).setText(item.getName());
            ImageView icon = convertView.findViewById(R.id.item_image);
            // The icon is hidden for a null or empty URL and shown again otherwise, since a reused
            // row may have hidden it.
            if (item.getImageUrl() == null || item.getImageUrl().isEmpty()) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setVisibility(View.VISIBLE);
                Glide.with(getContext()).load(item.getImageUrl()).into(icon);
            }
            return convertView;
        }
    }
}

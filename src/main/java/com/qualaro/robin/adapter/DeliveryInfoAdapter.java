/*
 * Feeds a list view one row per DeliveryInfo, inflating item_image_text. Each row's text gets the
 * message, and its image gets a stock checkbox icon when isAvailable is true, otherwise a stock
 * delete icon. setItems only swaps the list and does not call notifyDataSetChanged, so the caller
 * must do that for a shown list to update.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaro.robin.R;

import model.DeliveryInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivery promises of the product page: each message with a tick when it holds for the entered
 * pincode, a cross when it does not.
 */
public class DeliveryInfoAdapter extends BaseAdapter {

    private final Context context;
    private List<DeliveryInfo> items = new ArrayList<>();

    public DeliveryInfoAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<DeliveryInfo> items) {
        // Null becomes an empty list, so getCount returns 0 instead of failing.
        this.items = items == null ? new ArrayList<DeliveryInfo>() : items;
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
        // The position doubles as id, so ids do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given one. Both fields are set again below, so no value
        // from the earlier item remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_image_text, parent, false);
        }
        DeliveryInfo info = items.get(position);
        ((TextView) convertView.findViewById(R.id.item_text)).setText(info.getMessage());
        ((ImageView) convertView.findViewById(R.id.item_image)).setImageResource(
                info.isAvailable() ? android.R.drawable.checkbox_on_background : android.R.drawable.ic_delete);
        return convertView;
    }
}

/*
 * Feeds a list view one row per Product, inflating item_product_row with the name, the selling
 * price formatted by PriceFormatter and an image loaded by Glide. Each row's remove icon calls the
 * registered OnRemoveListener with that row's product and position. Taking the item out of the
 * list and refreshing the view happens outside this class, since setItems does not notify the
 * view.
 */
package com.qualaro.robin.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qualaro.robin.R;
import com.qualaro.utils.PriceFormatter;

import app.data.model.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * The wishlist in list mode: image, name and price, with a remove icon reported to the
 * OnRemoveListener. Opening a product is handled by the list's item click listener.
 */
public class ProductListAdapter extends BaseAdapter {

    public interface OnRemoveListener {
        /**
         * The position is the one the row had when last bound, so it matches the list only while
         * the list is unchanged.
         */
        void onRemove(Product product, int position);
    }

    private final Context context;
    private List<Product> items = new ArrayList<>();
    private OnRemoveListener removeListener;

    public ProductListAdapter(Context context, Activity activity) {
        this.context = context;
    }

    public void setItems(List<Product> items) {
        this.items = items == null ? new ArrayList<Product>() : items;
    }

    /**
     * May be null or replaced at any time, because each tap reads the field at the moment it
     * happens.
     */
    public void setOnRemoveListener(OnRemoveListener listener) {
        this.removeListener = listener;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_product_row, parent, false);
        }
        final Product product = items.get(position);
        ((TextView) convertView.findViewById(R.id.product_name)).setText(product.getName());
        ((TextView) convertView.findViewById(R.id.product_price)).setText(PriceFormatter.formatPrice(product.getSellingPrice()));
        // Glide replaces any earlier request on this ImageView, so a recycled row does not end up
        // showing the old product's image.
        Glide.with(context).load(product.getImageUrl()).into((ImageView) convertView.findViewById(R.id.product_image));
        ImageView remove = convertView.findViewById(R.id.product_remove);
        // The icon is made visible on every bind, whatever visibility the layout gives it.
        remove.setVisibility(View.VISIBLE);
        // The remove icon takes its own taps, so the row stays clickable for the list.
        remove.setFocusable(false);
        // Each bind sets a new listener that captures this row's product and position. A reused
        // view therefore reports the product it now shows.
        remove.setOnClickListener(v -> {
            if (removeListener != null) removeListener.onRemove(product, position);
        });
        return convertView;
    }
}

/*
 * Supplies rows for a list-backed search suggestion view, inflating item_product_row only when no
 * recycled view is given. Every row shows the product name. Unless header mode is on, a row also
 * shows the formatted selling price and a Glide-loaded image; header mode hides both. setProducts
 * and setHeaderVisible only forward to setItems and setHeaderMode, and neither setter refreshes
 * the list, so the caller must notify the list after changing them.
 */
package com.qualaro.robin.adapters;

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
 * Products suggested while typing a search: image, name and price. In header mode the rows are
 * bound as plain names, the way the keyword list looks. Taps are handled by the list's item click
 * listener.
 */
public class ProductSearchAdapter extends BaseAdapter {

    private final Context context;
    private List<Product> items;
    /**
     * Starts off, so rows show image and price until header mode is turned on.
     */
    private boolean headerMode = false;

    public ProductSearchAdapter(Context context, List<Product> items, Activity activity) {
        this.context = context;
        this.items = items == null ? new ArrayList<Product>() : items;
    }

    public void setItems(List<Product> items) {
        this.items = items == null ? new ArrayList<Product>() : items;
    }

    /** The search screen's name for setItems. */
    public void setProducts(List<Product> items) {
        setItems(items);
    }

    public void setHeaderMode(boolean headerMode) {
        this.headerMode = headerMode;
    }

    /** The search screen's name for setHeaderMode. */
    public void setHeaderVisible(boolean headerMode) {
        setHeaderMode(headerMode);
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
        // The row position doubles as its id, so ids are not stable across setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_product_row, parent, false);
        }
        Product product = items.get(position);
        ImageView image = convertView.findViewById(R.id.product_image);
        TextView price = convertView.findViewById(R.id.product_price);
        ((TextView) convertView.findViewById(R.id.product_name)).setText(product.getName());
        // Visibility is set on every bind because a recycled row may come from the other mode.
        image.setVisibility(headerMode ? View.GONE : View.VISIBLE);
        price.setVisibility(headerMode ? View.GONE : View.VISIBLE);
        // In header mode no Glide load is started, since the image view is hidden.
        if (!headerMode) {
            price.setText(PriceFormatter.formatPrice(product.getSellingPrice()));
            Glide.with(context).load(product.getImageUrl()).into(image);
        }
        return convertView;
    }
}

/*
 * Lists order lines in a plain list view, one item_order_item row per Product. The static bind
 * fills a row and loads its image with Glide. It is public, so a row of this layout can be filled
 * without the adapter. setItems replaces the list and refreshes the view.
 */
package com.qualaro.robin.adapters;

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
 * The lines of an order on the summary and success screens: image, name, chosen options,
 * quantity, and the line total (price times quantity).
 */
public class OrderItemsAdapter extends BaseAdapter {

    private final Context context;
    private List<Product> items = new ArrayList<>();

    public OrderItemsAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<Product> items) {
        this.items = items == null ? new ArrayList<Product>() : items;
        notifyDataSetChanged();
    }

    /** Binds a product line into an item_order_item row. */
    public static void bind(Context context, View row, Product product) {
        // A missing quantity counts as 1 and a missing selling price as 0, so nulls in these
        // fields never break a line.
        int quantity = product.getQuantity() == null ? 1 : product.getQuantity();
        // The price shown is the line total: a selling price of 2.5 with quantity 4 gives
        // formatPrice(10.0).
        float price = product.getSellingPrice() == null ? 0f : product.getSellingPrice();
        ((TextView) row.findViewById(R.id.item_name)).setText(product.getName());
        TextView option = row.findViewById(R.id.item_option);
        String optionTitle = product.getOptionTitle();
        // The option line is hidden when the product has no option title. Otherwise it is set
        // visible, because the row may be recycled.
        option.setVisibility(optionTitle == null || optionTitle.isEmpty() ? View.GONE : View.VISIBLE);
        option.setText(optionTitle);
        ((TextView) row.findViewById(R.id.item_quantity)).setText("x " + quantity);
        ((TextView) row.findViewById(R.id.item_price)).setText(PriceFormatter.formatPrice(price * quantity));
        Glide.with(context).load(product.getImageUrl()).into((ImageView) row.findViewById(R.id.item_image));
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_order_item, parent, false);
        }
        bind(context, convertView, items.get(position));
        return convertView;
    }
}

/*
 * Feeds a list view one row per ProductDiscount, reusing the item_attribute layout. The row's
 * title shows the quantity threshold followed by a plus sign, and its value shows the discount
 * price formatted by PriceFormatter. setDiscounts does not call notifyDataSetChanged, so a shown
 * list changes only once the caller notifies it.
 */
package com.qualaro.robin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.robin.R;
import com.qualaro.utils.PriceFormatter;

import app.core.model.ProductDiscount;

import java.util.ArrayList;
import java.util.List;

/**
 * The product's bulk-discount table: from which quantity which unit price applies.
 */
public class DiscountAdapter extends BaseAdapter {

    private final Context context;
    private List<ProductDiscount> discounts = new ArrayList<>();

    public DiscountAdapter(Context context) {
        this.context = context;
    }

    public void setDiscounts(List<ProductDiscount> discounts) {
        // Null becomes an empty list, so getCount returns 0 and getView is never asked for a row.
        this.discounts = discounts == null ? new ArrayList<ProductDiscount>() : discounts;
    }

    @Override
    public int getCount() {
        return discounts.size();
    }

    @Override
    public Object getItem(int position) {
        return discounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as id, so ids do not follow a discount when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_attribute, parent, false);
        }
        ProductDiscount discount = discounts.get(position);
        ((TextView) convertView.findViewById(R.id.attribute_title)).setText(discount.getDiscountQuantity() + "+");
        ((TextView) convertView.findViewById(R.id.attribute_value)).setText(PriceFormatter.formatPrice(discount.getDiscountPrice()));
        // The recycled row is returned with both texts overwritten, so no text from an earlier
        // discount remains.
        return convertView;
    }
}

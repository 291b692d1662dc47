/*
 * Shows specification rows in a RecyclerView, inflating item_attribute for each holder and filling
 * its title and value text views from each map. The static bind method is the one place that reads
 * the "Title" and "Value" keys, and AttributeAdapter reuses it for its list rows.
 */
package com.qualaro.robin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualaro.robin.R;

import java.util.HashMap;
import java.util.List;

/**
 * The short-description rows of the product page (brand, barcode, model, quantity...), each a
 * map with "Title" and "Value".
 */
public class AttributesAdapter extends RecyclerView.Adapter<AttributesAdapter.ViewHolder> {

    private final Context context;
    private final List<HashMap<String, String>> attributes;

    public AttributesAdapter(Context context, List<HashMap<String, String>> attributes) {
        this.context = context;
        this.attributes = attributes;
    }

    /**
     * The row must contain attribute_title and attribute_value, as item_attribute does; otherwise
     * findViewById returns null and the setText call fails.
     */
    static void bind(View row, HashMap<String, String> attribute) {
        ((TextView) row.findViewById(R.id.attribute_title)).setText(attribute.get("Title"));
        ((TextView) row.findViewById(R.id.attribute_value)).setText(attribute.get("Value"));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_attribute, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        bind(holder.itemView, attributes.get(position));
    }

    @Override
    public int getItemCount() {
        // The list is held as given and may be null; a null list shows no rows.
        return attributes == null ? 0 : attributes.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}

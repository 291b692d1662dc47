/*
 * Fills a RecyclerView with item_product_stat rows, one per ProductStat, each showing a name and a
 * count. The holder looks up both text views once, and onBindViewHolder only sets text.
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

import model.ProductStat;

import java.util.List;

/**
 * Rows of a product analytics tab. A most-viewed row has a label and its count; the other tabs
 * have a key (product id or keyword) and its count.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

    private final List<ProductStat> stats;
    private final Context context;

    public ProductAdapter(List<ProductStat> stats, Context context) {
        this.stats = stats;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_product_stat, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ProductStat stat = stats.get(position);
        // A stat with a non-empty label shows the label and its label doc count; otherwise it
        // shows the key and the plain doc count. The name and count always come from the same
        // pair.
        boolean labelled = stat.getLabel() != null && !stat.getLabel().isEmpty();
        holder.name.setText(labelled ? stat.getLabel() : stat.getKey());
        // The count is turned into a string because setText with an int would be read as a
        // resource id.
        holder.count.setText(String.valueOf(labelled ? stat.getLabelDocCount() : stat.getDocCount()));
    }

    @Override
    public int getItemCount() {
        return stats == null ? 0 : stats.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name, count;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.stat_name);
            count = itemView.findViewById(R.id.stat_count);
        }
    }
}

/*
 * Binds StatItem entries to item_stat rows, setting the value and label text views from each
 * item's getters. The list is held as given, and a null list yields zero items, so no row is ever
 * bound in that case.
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

import app.core.model.StatItem;

import java.util.List;

/**
 * The figures of the event analytics grid: each value over its label.
 */
public class StatsAdapter extends RecyclerView.Adapter<StatsAdapter.ViewHolder> {

    private final List<StatItem> stats;
    private final Context context;

    public StatsAdapter(List<StatItem> stats, Context context) {
        // The list is not copied, so changes its owner makes show up only after the owner notifies
        // the adapter.
        this.stats = stats;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_stat, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Both text views are set on every bind so recycled holders never show old figures.
        holder.value.setText(stats.get(position).getValue());
        holder.label.setText(stats.get(position).getLabel());
    }

    @Override
    public int getItemCount() {
        return stats == null ? 0 : stats.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView value, label;

        ViewHolder(View itemView) {
            super(itemView);
            value = itemView.findViewById(R.id.stat_value);
            label = itemView.findViewById(R.id.stat_label);
        }
    }
}

/*
 * Binds categories into item_image_text cells for a RecyclerView strip. Each cell shows the name
 * and, when the category has a non-empty image URL, the Glide-loaded image. setItems replaces the
 * list, treating null as empty, and refreshes every cell. No click listener is set by this
 * adapter.
 */
package com.qualaro.robin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.qualaro.robin.R;

import app.data.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * The sub-collections strip above a collection's products: image (when there is one) and name.
 * Taps are caught by the strip's item touch listener.
 */
public class SubCategoryAdapter extends RecyclerView.Adapter<SubCategoryAdapter.ViewHolder> {

    private final Context context;
    private List<Category> items;

    public SubCategoryAdapter(Context context, List<Category> items) {
        this.context = context;
        this.items = items == null ? new ArrayList<Category>() : items;
    }

    public void setItems(List<Category> items) {
        this.items = items == null ? new ArrayList<Category>() : items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.item_image_text, parent, false);
        // Replacing the inflated params with wrap-content in both directions lets each cell size
        // to its own content instead of to what the layout root declares.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Category category = items.get(position);
        holder.name.setText(category.getName());
        // A null or empty URL hides the image so a recycled cell does not keep the previous
        // category's picture. The else branch must make the image visible again for the same
        // reason.
        if (category.getImageUrl() == null || category.getImageUrl().isEmpty()) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            Glide.with(context).load(category.getImageUrl()).into(holder.image);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_image);
            name = itemView.findViewById(R.id.item_text);
        }
    }
}

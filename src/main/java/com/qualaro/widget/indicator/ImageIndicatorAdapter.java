/*
 * Draws a row of page dots for an image gallery as a RecyclerView adapter with no backing list.
 * setItemCount decides how many dots there are, and setSelectedIndex decides which one is drawn
 * dark gray. Each of these calls redraws every dot. Each dot is a plain view 8 dp square, so the
 * dots carry no data of their own.
 */
package com.qualaro.widget.indicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualaro.utils.StoreUiHelper;

/**
 * The page dots under an image gallery: one per page, the current one dark.
 */
public class ImageIndicatorAdapter extends RecyclerView.Adapter<ImageIndicatorAdapter.ViewHolder> {

    private final Context context;
    private int count = 0;
    /**
     * An index outside 0 to count - 1 leaves every dot light gray.
     */
    private int selectedIndex = 0;

    public ImageIndicatorAdapter(Context context) {
        this.context = context;
    }

    public void setItemCount(int count) {
        this.count = count;
        notifyDataSetChanged();
    }

    /** The review popup's name for setItemCount. */
    public void setIndicatorCount(int count) {
        setItemCount(count);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View dot = new View(context);
        int size = StoreUiHelper.dpToPx(8.0);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        // A margin of half the size on every side puts 8 dp between neighbouring dots.
        params.setMargins(size / 2, size / 2, size / 2, size / 2);
        dot.setLayoutParams(params);
        return new ViewHolder(dot);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A fresh drawable on every bind, so a recycled dot never keeps the color of the position
        // it showed before.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(position == selectedIndex ? Color.DKGRAY : Color.LTGRAY);
        holder.itemView.setBackground(circle);
    }

    @Override
    public int getItemCount() {
        return count;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}

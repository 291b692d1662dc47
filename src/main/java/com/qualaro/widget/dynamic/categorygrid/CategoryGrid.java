/*
 * Lays out action items as a grid of item_category cells with a GridLayoutManager, whose column
 * count, padding and background come from a JSON config. Nothing shows until setData has run: it
 * stores the items, works out each cell's width from the screen width, padding and columns, and
 * installs a new layout manager and adapter. Binding sizes each image from that width and the
 * item's aspect ratio, loads it with Glide and hides empty names; taps go to the listener, which
 * may be null.
 */
package com.qualaro.widget.dynamic.categorygrid;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.qualaro.robin.R;
import com.qualaro.utils.StoreUiHelper;

import model.ActionItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A category grid widget: the action items as image-and-name cells, "columns" to a row (3 by
 * default), on the config's bgColor with its margin (dp) around. Images are as high as each
 * item's aspect ratio (width / height, square by default) asks. A tap reports the cell's position.
 */
public class CategoryGrid extends RecyclerView {

    public interface OnItemClickedListener {
        void onItemClicked(int position);
    }

    private OnItemClickedListener listener;
    private List<ActionItem> items = new ArrayList<>();
    /**
     * Set by setData and read at every bind to size the images.
     */
    private int cellWidth;

    public CategoryGrid(Context context) {
        super(context);
        setNestedScrollingEnabled(false);
    }

    public void setOnItemClickedListener(OnItemClickedListener listener) {
        this.listener = listener;
    }

    public void setData(List<ActionItem> items, JSONObject config, int screenWidth) {
        this.items = items == null ? new ArrayList<ActionItem>() : items;
        // Math.max keeps a zero or negative value from becoming the span count and from dividing
        // by zero below.
        int columns = Math.max(1, config.optInt("columns", 3));
        // The margin becomes padding on all four sides and is taken off the width twice.
        int margin = StoreUiHelper.dpToPx(config.optInt("margin", 0));
        setPadding(margin, margin, margin, margin);
        try {
            // A colour Color.parseColor rejects is caught, leaving the background as it was.
            if (config.has("bgColor")) setBackgroundColor(Color.parseColor(config.getString("bgColor")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Integer division drops the remainder: 1080px with 32px margins and 3 columns gives (1080
        // - 64) / 3 = 338.
        cellWidth = (screenWidth - 2 * margin) / columns;
        // A new layout manager and adapter on each call, so every cell is bound again with the new
        // width and column count.
        setLayoutManager(new GridLayoutManager(getContext(), columns));
        setAdapter(new CellAdapter());
    }

    private class CellAdapter extends RecyclerView.Adapter<ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract.
            return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_category, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            ActionItem item = items.get(position);
            // A ratio of 0 or less makes the image square: 338px wide gives 338px high, and a
            // ratio of 2 gives 169px.
            double ratio = item.getAspectRatio() > 0 ? item.getAspectRatio() : 1.0;
            ImageView image = holder.itemView.findViewById(R.id.item_image);
            image.getLayoutParams().height = (int) (cellWidth / ratio);
            Glide.with(getContext()).load(item.getImageUrl()).into(image);
            TextView name = holder.itemView.findViewById(R.id.item_text);
            name.setText(item.getName());
            // Visibility is set both ways because a recycled cell may have hidden the name for
            // another item.
            name.setVisibility(item.getName() == null || item.getName().isEmpty() ? View.GONE : View.VISIBLE);
            holder.itemView.setOnClickListener(v -> {
                // The position is read at tap time, so it matches the cell's current place; it is
                // NO_POSITION (-1) for a cell no longer in the adapter.
                if (listener != null) listener.onItemClicked(holder.getAdapterPosition());
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}

/*
 * Shows a vertical RecyclerView of full-width image rows, one per action item, each loaded with
 * Glide. setData hands the items and the width left after the view's side padding to the one
 * adapter and redraws all rows. Subclasses may set a colour resource that fills each row while its
 * image loads; each row's height comes from that width and the item's aspect ratio.
 */
package com.qualaro.widget.dynamic.banner;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import model.ActionItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A banner list widget: each action item's image full width, as high as its aspect ratio (width /
 * height, 2 by default) asks. Taps are caught by the page's item touch listener.
 */
public class BannerWidget extends RecyclerView {

    /**
     * One adapter for the view's whole life; setData changes its fields rather than replacing it.
     */
    private final BannerAdapter adapter = new BannerAdapter();

    public BannerWidget(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context));
        // Nested scrolling is off so the list does not scroll on its own inside its scrolling
        // parent.
        setNestedScrollingEnabled(false);
        setAdapter(adapter);
    }

    public void setData(List<ActionItem> items, JSONObject config, int screenWidth) {
        // A null list becomes empty, so getItemCount gives 0 rather than failing.
        adapter.items = items == null ? new ArrayList<ActionItem>() : items;
        // Side padding is taken off: a 1080px screen with 16px padding on each side gives 1048px.
        adapter.width = screenWidth - getPaddingLeft() - getPaddingRight();
        adapter.notifyDataSetChanged();
    }

    /** Shows the placeholder colour behind each banner while its image loads. */
    protected void setPlaceholderColor(int colorRes) {
        // A colour resource id, resolved at each bind; 0 means no placeholder.
        adapter.placeholderColor = colorRes;
    }

    private static class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.Holder> {
        List<ActionItem> items = new ArrayList<>();
        int width;
        int placeholderColor = 0;

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView image = new ImageView(parent.getContext());
            // CENTER_CROP fills the computed box, cropping images whose shape differs from the
            // ratio.
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new Holder(image);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            ActionItem item = items.get(position);
            // A ratio of 0 or less falls back to 2: a 1048px width gives rows 524px high, and a
            // ratio of 1.5 gives 698px after the cast truncates.
            double ratio = item.getAspectRatio() > 0 ? item.getAspectRatio() : 2.0;
            ImageView image = (ImageView) holder.itemView;
            // New layout params on each bind, since a recycled view may carry the height of an
            // item with another ratio.
            image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (width / ratio)));
            // The item's name lets accessibility services read the banner.
            image.setContentDescription(item.getName());
            Context context = image.getContext();
            // Without a placeholder colour, Glide loads the image with no placeholder.
            if (placeholderColor != 0) {
                Glide.with(context).load(item.getImageUrl())
                        .placeholder(new ColorDrawable(ContextCompat.getColor(context, placeholderColor))).into(image);
            } else {
                Glide.with(context).load(item.getImageUrl()).into(image);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            Holder(ImageView itemView) {
                super(itemView);
            }
        }
    }
}

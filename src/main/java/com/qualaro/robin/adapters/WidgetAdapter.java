/*
 * Renders each ProductMedia widget as a row holding a title and a horizontal product list. Every
 * bind builds a new ProductItemAdapter over that widget's products and attaches it to the row's
 * inner RecyclerView. That list's horizontal LinearLayoutManager is set once, when the holder is
 * made. A card tap opens the tapped product's details, passing pageName along.
 */
package com.qualaro.robin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualaro.robin.R;
import com.qualaro.utils.NavigationUtils;

import app.data.model.Product;

import java.util.List;

/**
 * The product widgets served with a product (cross-sells and the like): each a title over a
 * horizontal row of product cards. Tapping a card opens that product; the page name is the source.
 */
public class WidgetAdapter extends RecyclerView.Adapter<WidgetAdapter.ViewHolder> {

    private final Context context;
    private final List<Product.ProductMedia> widgets;
    private final String pageName;

    public WidgetAdapter(Context context, List<Product.ProductMedia> widgets, String pageName) {
        this.context = context;
        this.widgets = widgets;
        this.pageName = pageName;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_widget, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Product.ProductMedia widget = widgets.get(position);
        holder.title.setText(widget.title);
        // A null or empty title hides the title view. Because visibility is reset on every bind, a
        // recycled row shows the title again when the next widget has one.
        holder.title.setVisibility(widget.title == null || widget.title.isEmpty() ? View.GONE : View.VISIBLE);
        // setActions is never called on this adapter, so its flags stay false and the add,
        // wishlist and share icons are hidden; only card taps reach the listener.
        ProductItemAdapter adapter = new ProductItemAdapter(context, widget.products);
        adapter.setListener(new ProductItemAdapter.Listener() {
            @Override
            public void onItemClicked(int index) {
                // index is the position within this widget's products, not the outer row position.
                NavigationUtils.openProductDetails(context, widget.products.get(index).productID, pageName);
            }

            @Override
            public void onAddClicked(int index) {
            }

            @Override
            public void onWishlistClicked(int index) {
            }

            @Override
            public void onShareClicked(int index) {
            }
        });
        holder.products.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        return widgets == null ? 0 : widgets.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final RecyclerView products;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.widget_title);
            products = itemView.findViewById(R.id.widget_products);
            // Set here rather than in bind, so each inner list gets its layout manager only once.
            products.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        }
    }
}

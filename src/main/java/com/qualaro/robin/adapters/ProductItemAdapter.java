/*
 * Binds product cards for a RecyclerView from a list that is never null, because a null list
 * becomes an empty one. Each bind sets the name, the formatted selling price and the Glide-loaded
 * image. It shows or hides the add, wishlist and share icons from the flags set by setActions, and
 * picks a filled or empty star from isFavorite. Taps on the card and on each icon go to the
 * Listener with the holder's adapter position at tap time.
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
import com.qualaro.utils.PriceFormatter;

import app.data.model.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * Product cards of a horizontal row: image, name, price, and optionally the add-to-cart, wishlist
 * and share icons. Taps are reported by position to the Listener.
 */
public class ProductItemAdapter extends RecyclerView.Adapter<ProductItemAdapter.ViewHolder> {

    public interface Listener {
        void onItemClicked(int position);

        void onAddClicked(int position);

        void onWishlistClicked(int position);

        void onShareClicked(int position);
    }

    private final Context context;
    private final List<Product> products;
    private Listener listener;
    /**
     * All three default to false, so the icons stay hidden unless setActions is called. setActions
     * does not refresh rows already shown, so call it before binding.
     */
    private boolean showAdd, showWishlist, showShare;

    public ProductItemAdapter(Context context, List<Product> products) {
        this.context = context;
        this.products = products == null ? new ArrayList<Product>() : products;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setActions(boolean showAdd, boolean showWishlist, boolean showShare) {
        this.showAdd = showAdd;
        this.showWishlist = showWishlist;
        this.showShare = showShare;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_product_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        Product product = products.get(position);
        holder.name.setText(product.getName());
        holder.price.setText(PriceFormatter.formatPrice(product.getSellingPrice()));
        Glide.with(context).load(product.getImageUrl()).into(holder.image);
        holder.add.setVisibility(showAdd ? View.VISIBLE : View.GONE);
        holder.share.setVisibility(showShare ? View.VISIBLE : View.GONE);
        holder.wishlist.setVisibility(showWishlist ? View.VISIBLE : View.GONE);
        // The star is set on every bind, so a recycled holder never keeps the previous product's
        // state.
        holder.wishlist.setImageResource(product.isFavorite ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        // The position is read from the holder when tapped, not taken from the bind argument, so a
        // card that has moved since binding reports where it is now. The listener is also read at
        // tap time, so one set after binding still receives taps.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClicked(holder.getAdapterPosition());
        });
        holder.add.setOnClickListener(v -> {
            if (listener != null) listener.onAddClicked(holder.getAdapterPosition());
        });
        holder.wishlist.setOnClickListener(v -> {
            if (listener != null) listener.onWishlistClicked(holder.getAdapterPosition());
        });
        holder.share.setOnClickListener(v -> {
            if (listener != null) listener.onShareClicked(holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Looks up the card's views once per inflated row, so binds avoid repeated findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image, wishlist, add, share;
        final TextView name, price;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.product_image);
            wishlist = itemView.findViewById(R.id.product_wishlist);
            add = itemView.findViewById(R.id.product_add);
            share = itemView.findViewById(R.id.product_share);
            name = itemView.findViewById(R.id.product_name);
            price = itemView.findViewById(R.id.product_price);
        }
    }
}

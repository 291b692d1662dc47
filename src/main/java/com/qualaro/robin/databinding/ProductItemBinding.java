/*
 * Binding for a replay-video product card with two variables: the product, and the
 * ReplayProductListAdapter that handles taps. Setting either one, directly or through setVariable,
 * stores it and requests a rebind. bindViews then writes the name and formatted selling price and
 * loads or clears the image. When an adapter is present, it routes a card tap to openProduct and
 * an add-button tap to addToCart, both with the bound product.
 */
package com.qualaro.robin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.Glide;
import com.qualaro.robin.BR;
import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.integrations.liveVideo.replayLiveVideo.adapter.ReplayProductListAdapter;
import com.qualaro.utils.PriceFormatter;

import app.data.model.Product;

/**
 * Binding of layout_replay_live_video_product_item: a product's image, name and price; a tap on
 * the card or on its add button goes to the adapter.
 */
public class ProductItemBinding extends LayoutBinding {

    public final ImageView replayProductImage;
    public final TextView replayProductName;
    public final TextView replayProductPrice;
    public final Button replayProductAddButton;

    private Product mProduct;
    private ReplayProductListAdapter mAdapter;

    public ProductItemBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        replayProductImage = root.findViewById(R.id.replay_product_image);
        replayProductName = root.findViewById(R.id.replay_product_name);
        replayProductPrice = root.findViewById(R.id.replay_product_price);
        replayProductAddButton = root.findViewById(R.id.replay_product_add_button);
    }

    public static ProductItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.layout_replay_live_video_product_item, root, attachToRoot);
    }

    public static ProductItemBinding bind(View view) {
        return DataBindingUtil.bind(view);
    }

    public Product getProduct() {
        return mProduct;
    }

    public void setProduct(Product product) {
        mProduct = product;
        invalidateAll();
    }

    public ReplayProductListAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ReplayProductListAdapter adapter) {
        mAdapter = adapter;
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR.product) {
            setProduct((Product) variable);
        } else if (variableId == BR.adapter) {
            setAdapter((ReplayProductListAdapter) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void bindViews() {
        // Copying the fields into final locals lets the click lambdas capture this bind's product
        // and adapter. A later setProduct therefore does not change what an existing listener
        // sends until the next rebind replaces that listener.
        final Product product = mProduct;
        final ReplayProductListAdapter adapter = mAdapter;
        // Without a product nothing is written, so the card keeps whatever it last showed.
        if (product == null) {
            return;
        }
        replayProductName.setText(product.getName());
        replayProductPrice.setText(PriceFormatter.formatPrice(product.getSellingPrice()));
        if (product.getImageUrl() != null && !product.getImageUrl().isEmpty()) {
            Glide.with(replayProductImage.getContext()).load(product.getImageUrl()).into(replayProductImage);
        } else {
            // Clearing cancels any load still pending for this view, and emptying the drawable
            // removes a picture left over from an earlier product, since a recycled card may still
            // hold one.
            Glide.with(replayProductImage.getContext()).clear(replayProductImage);
            replayProductImage.setImageDrawable(null);
        }
        // Listeners are attached only once an adapter is set; setting the adapter later triggers a
        // rebind that attaches them.
        if (adapter != null) {
            getRoot().setOnClickListener(v -> adapter.openProduct(v, product));
            replayProductAddButton.setOnClickListener(v -> adapter.addToCart(v, product));
        }
    }
}

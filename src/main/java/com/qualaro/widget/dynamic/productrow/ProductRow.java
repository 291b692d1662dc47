/*
 * Builds, on each setData, an optional title TextView and a horizontal RecyclerView for every
 * product collection, each with its own ProductItemAdapter. Before a row is built, each product's
 * isFavorite flag is set from the wishlist in CartHelper. The per-row adapter listener turns card
 * taps into calls on OnItemClickedListener with the row index added, and applies cart and wishlist
 * changes through CartHelper before reporting them. The listener may be null: each call checks it,
 * and cart and wishlist updates happen either way.
 */
package com.qualaro.widget.dynamic.productrow;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualaro.robin.adapters.ProductItemAdapter;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.widget.gridview.ProductGridView;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;

import app.core.model.ProductCollection;
import app.core.model.Widget;
import app.data.model.Product;

import java.util.List;

/**
 * A product-row widget: for each collection, its title (if any) over a horizontal row of product
 * cards. Cards have add-to-cart and wishlist icons, and share on widgets of type 2. A product with
 * options asks for the variants sheet instead of being added; others go into the cart. Every tap
 * is reported with the collection (row) and card positions.
 */
public class ProductRow extends LinearLayout {

    public interface OnItemClickedListener {
        void onWishlistClicked(int row_position, Product product, boolean isWishlisted);

        void onAddToCartClicked(int row_position, int item_position);

        void onItemClicked(int row_position, int item_position);

        void onShareClicked(int row_position, int item_position);

        void onVariantsRequested(Product product, ProductGridView fragmentInterface, HorizontalRecyclerView fragmentInterface1);
    }

    /**
     * May stay null; taps still change the cart and wishlist.
     */
    private OnItemClickedListener listener;

    public ProductRow(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setOnItemClickedListener(OnItemClickedListener listener) {
        this.listener = listener;
    }

    public void setData(List<ProductCollection> collections, Widget widget, int screenWidth) {
        // Old rows are removed so a repeated call replaces them rather than appending.
        removeAllViews();
        // The add-on type is checked for null before the comparison unboxes it; a null type shows
        // no share icon.
        boolean showShare = widget.getAddOnType() != null && widget.getAddOnType() == 2;
        for (int r = 0; r < collections.size(); r++) {
            // A final copy of the index for the adapter listener to capture.
            final int row = r;
            final List<Product> products = collections.get(r).getProducts();
            for (Product product : products) {
                // Flags are read again on each call so the wishlist icons match what is stored.
                product.isFavorite = CartHelper.isInWishlist(product.productID, null);
            }
            String title = collections.get(r).getTitle();
            // A null or empty title adds no view, so the row sits straight under the previous one.
            if (title != null && !title.isEmpty()) {
                TextView titleView = new TextView(getContext());
                titleView.setText(title);
                titleView.setGravity(Gravity.START);
                int padding = StoreUiHelper.dpToPx(8.0);
                titleView.setPadding(padding, padding, padding, 0);
                addView(titleView);
            }
            RecyclerView list = new RecyclerView(getContext());
            list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            list.setNestedScrollingEnabled(false);
            ProductItemAdapter adapter = new ProductItemAdapter(getContext(), products);
            adapter.setActions(true, true, showShare);
            adapter.setListener(new ProductItemAdapter.Listener() {
                @Override
                public void onItemClicked(int position) {
                    if (listener != null) listener.onItemClicked(row, position);
                }

                @Override
                public void onAddClicked(int position) {
                    Product product = products.get(position);
                    // A product with options is not added; the listener gets the product with both
                    // view arguments null, and onAddToCartClicked is not called.
                    if (product.isHasOptions()) {
                        if (listener != null) listener.onVariantsRequested(product, null, null);
                        return;
                    }
                    // The cart is changed before the listener hears of the tap.
                    CartHelper.addToCart(product, null, getContext());
                    if (listener != null) listener.onAddToCartClicked(row, position);
                }

                @Override
                public void onWishlistClicked(int position) {
                    Product product = products.get(position);
                    // The flag is flipped first and decides whether the product is stored or
                    // removed: a product not in the wishlist becomes favourite, is added, and the
                    // listener gets isWishlisted true.
                    product.isFavorite = !product.isFavorite;
                    if (product.isFavorite) CartHelper.addToWishlist(product, null);
                    else CartHelper.removeFromWishlist(product.productID, null);
                    // Only this card is bound again, to redraw its wishlist icon.
                    adapter.notifyItemChanged(position);
                    if (listener != null) listener.onWishlistClicked(row, product, product.isFavorite);
                }

                @Override
                public void onShareClicked(int position) {
                    if (listener != null) listener.onShareClicked(row, position);
                }
            });
            list.setAdapter(adapter);
            addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}

package com.qualaro.widget.gridview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.qualaro.robin.R;
import com.qualaro.utils.StoreUiHelper;

import app.data.model.Product;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of product cells (ProductAdapter) for search results, the wishlist and variant sheets.
 * The cells' events reach the OnItemClickedListener; its methods all default to nothing, since
 * each screen listens under its own names, and each event is sent under each of them.
 */
public class ProductGridView extends GridView {

    public interface OnItemClickedListener {
        // search results
        default void onProductClicked(int index) {
        }

        default void onAddedToCart(Product product, boolean buyButtonPressed) {
        }

        default void onItemAction(int index) {
        }

        default void onVariantsRequested(Product product) {
        }

        default void onShareClicked(int index) {
        }

        default void onCartItemChanged(int index) {
        }

        default void onCartSizeChanged(int cartSize) {
        }

        // wishlist
        default void onItemClicked(int position) {
        }

        default void onCartUpdated(int position) {
        }

        default void onProductCartUpdated(Product product, boolean isFavorite) {
        }

        default void onProductEvent(Product product) {
        }

        default void onItemEvent(int position) {
        }

        default void onReloadRequested(int position) {
        }

        default void onItemCartUpdated(int position) {
        }
    }

    /** Columns of the grid, set by the screen before products are shown. */
    public int columnCount = 2;
    /** The wishlist's name for columnCount; the larger of the two is used. */
    public int desiredColumns = 0;
    /** Leaves room above the first row for a header drawn over the grid. */
    public boolean enableHeaderPadding = false;

    private final ProductAdapter adapter;
    private List<Product> products = new ArrayList<>();
    private OnItemClickedListener listener;

    public ProductGridView(Context context) {
        this(context, null);
    }

    public ProductGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ProductAdapter(context);
        adapter.setTextColors(getResources().getColorStateList(R.color.primary_text_color),
                getResources().getColorStateList(R.color.secondary_text_color),
                getResources().getColorStateList(R.color.strikedout_text),
                getResources().getColorStateList(R.color.primary_text_color));
        adapter.setListener(new ProductAdapter.ProductAdapterListener() {
            @Override
            public void onItemTapped(int position) {
                if (listener == null) return;
                listener.onProductClicked(position);
                listener.onItemClicked(position);
            }

            @Override
            public void onItemRemoved(int position) {
                cartChanged(position);
            }

            @Override
            public void onCartChanged(Product product, boolean allOptionsSelected) {
                if (listener == null) return;
                listener.onAddedToCart(product, allOptionsSelected);
                listener.onProductCartUpdated(product, allOptionsSelected);
            }

            @Override
            public void onVariantPopupRequested(Product product) {
                if (listener == null) return;
                listener.onVariantsRequested(product);
                listener.onProductEvent(product);
            }

            @Override
            public void onRemoveRequested(int position) {
                if (listener == null) return;
                listener.onItemAction(position);
                listener.onItemEvent(position);
            }

            @Override
            public void onWishlistChanged(int position) {
                if (listener != null) listener.onReloadRequested(position);
            }

            @Override
            public void onQuantityReduced(int position) {
                cartChanged(position);
            }
        });
    }

    private void cartChanged(int position) {
        if (listener == null) return;
        listener.onCartItemChanged(position);
        listener.onCartUpdated(position);
        listener.onItemCartUpdated(position);
    }

    public void setOnItemClickedListener(OnItemClickedListener listener) {
        this.listener = listener;
    }

    /** Shows the products in the given cell mode ("Grid" or "List"). */
    public void setProducts(List<Product> products, String viewMode) {
        this.products = products == null ? new ArrayList<Product>() : products;
        setNumColumns(Math.max(columnCount, desiredColumns));
        if (enableHeaderPadding) setPadding(getPaddingLeft(), StoreUiHelper.dpToPx(56.0), getPaddingRight(), getPaddingBottom());
        adapter.setProducts(this.products, viewMode);
        if (getAdapter() != adapter) setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /** The wishlist's name for setProducts. */
    public void renderProducts(List<Product> products, String viewMode) {
        setProducts(products, viewMode);
    }

    /** The cell settings of the page config; the wishlist heart shows unless told otherwise. */
    public void setConfig(JSONObject config) {
        applyConfig(config, true);
    }

    public void applyConfig(JSONObject config, boolean showWishlist) {
        adapter.applySettings(config, showWishlist);
    }

    public void setVariantsAsPopup(boolean enabled) {
        adapter.setVariantPopupEnabled(enabled);
    }

    public void clearProducts() {
        products.clear();
        adapter.clearExpandedPosition();
        adapter.notifyDataSetChanged();
    }

    /** Redraws the cells, for cart or wishlist changes made on other screens. */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void refreshAdapter() {
        refresh();
    }

    /** Once the variant sheet closes, the open cell closes its stepper. */
    public void setOptionsChecked(boolean checked) {
        if (checked) adapter.clearExpandedPosition();
    }
}

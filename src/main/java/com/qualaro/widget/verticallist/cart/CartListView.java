/*
 * Shows the cart's products in a ListView backed by a CartAdapter built in the constructor, and
 * passes the adapter's callbacks on to a single outside CartListener. Callers supply data through
 * updateCart. It can move the box product to the front, then hands the lists to the adapter and
 * sets the view's height to the total height of its rows.
 */
package com.qualaro.widget.verticallist.cart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.utils.StoreUiHelper;

import app.core.model.FeatureFlags;
import app.data.model.Product;

import java.util.List;

public class CartListView extends ListView {

    /**
     * Outside receiver of cart events. It may be null, in which case every forwarded callback is
     * dropped.
     */
    private CartListener listener;
    private CartAdapter adapter;
    private Context context;

    public CartListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // The adapter is created once here and kept for the view's lifetime, so updateCart and
        // refresh always act on this same instance.
        adapter = new CartAdapter(this.context);
        // Each callback reads the listener field when it fires rather than capturing it, so a
        // listener set later through setListener still gets events.
        adapter.setListener(new CartAdapter.CartActionListener() {
            @Override
            public void onRemoveProduct(Product product, int position) {
                if (listener != null) {
                    listener.onRemoveProduct(product, position);
                }
            }

            @Override
            public void onCartChanged(List<Product> list) {
                if (listener != null) {
                    listener.onCartChanged(list);
                }
            }
            @Override
            public void onViewProduct(Product product) {
                if (listener != null) {
                    listener.onViewProduct(product);
                }
            }

            @Override
            public void onBoxRemoveRequested() {
                if (listener != null) {
                    listener.onBoxRemoveRequested();
                }
            }

            @Override
            public void onCartUpdated(List<Product> list) {
                if (listener != null) {
                    listener.onCartUpdated(list);
                }
            }
        });
        setAdapter(adapter);
    }
    /**
     * Reorders the given list in place and returns that same list. The first entry whose productID
     * equals the box product's ID is removed and reinserted at index 0, so [A, Box, C] becomes
     * [Box, A, C]. Nothing moves when the box ID is empty or not found. Any exception is printed
     * and the list is returned as it stands.
     */
    private List<Product> moveBoxProductToFront(List<Product> inputList) {

        try {
        for (int i = 0; i < inputList.size(); i++) {

            if (!FeatureFlags.boxProduct.productID.isEmpty() && inputList.get(i).productID.equals(FeatureFlags.boxProduct.productID)) {

                Product boxProduct = inputList.get(i);
                inputList.indexOf(boxProduct);
                // Remove it from list
                inputList.remove(i);
                // Insert at top
                inputList.add(0, boxProduct);
                // Stops after the first match, so any later duplicates of the box product keep
                // their places.
                break;
            }

        }}catch (Exception e)
        {e.printStackTrace();}

        return inputList;
    }

    public void setListener(CartListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws the rows from the adapter's current data without giving it new items, then has
     * StoreUiHelper adjust the width.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
        setItemsCanFocus(true);
        StoreUiHelper.fitListViewToWidth(this);
    }

    /**
     * Sets the view's height so every row shows without scrolling. It returns false only when no
     * adapter is attached.
     */
    public boolean fitHeightToContent() {
            int totalHeight = 0;
            ListAdapter mAdapter = getAdapter();
            if (mAdapter != null) {
                for (int i = 0, size = mAdapter.getCount(); i < size; ++i) {
                    try {
                        View mView = mAdapter.getView(i, null, this);
                        WindowManager wm = (WindowManager) mView.getContext()
                                .getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        Point size1 = new Point();
                        display.getSize(size1);
                        int screenWidth = size1.x;
                        // Width is capped at the screen width and height is left unbounded, so
                        // each row reports its natural height.
                        mView.measure(
                                View.MeasureSpec.makeMeasureSpec(
                                        screenWidth,
                                        View.MeasureSpec.AT_MOST) ,
                                View.MeasureSpec.makeMeasureSpec(0,
                                        View.MeasureSpec.UNSPECIFIED));

                        totalHeight += mView.getMeasuredHeight();
                    } catch (Exception e) {
                        // A row that fails to build or measure is reported and skipped, so it adds
                        // nothing to the total.
                        MyApplicationKt.reportException(e, true);
                        e.printStackTrace();
                    }
                }
                // One divider between each pair of items, none for an empty list
                int divider = getDividerHeight() * Math.max(mAdapter.getCount() - 1, 0);
                // For three rows of 100 px with a 2 px divider, the height becomes 300 + 2 × 2 =
                // 304 px.
                ViewGroup.LayoutParams params = this.getLayoutParams();
                params.height = totalHeight + divider;
                this.setLayoutParams(params);
                this.requestLayout();

                return true;
            } else {
                return false;
            }

    }

    /**
     * Reorders only when both box flags are on. The reorder changes productsList itself, so the
     * caller's list is changed too.
     */
    public void updateCart(List<Product> productsList, List<Product> filteredList, Activity mActivity)
    {  if(FeatureFlags.boxLogicEnabled && FeatureFlags.boxLogicAndroidEnabled)
        {
            productsList = moveBoxProductToFront(productsList);
        }
        adapter.setItems(productsList,filteredList,mActivity);
        adapter.notifyDataSetChanged();
        setItemsCanFocus(true);
        // The height is recalculated after the adapter has the new items, because it measures the
        // adapter's current rows.
        fitHeightToContent();

    }

    public interface CartListener
    {
        void onRemoveProduct(Product product, int position);

        void onCartChanged(List<Product> list);

        void onViewProduct(Product product);

        void onBoxRemoveRequested();

        void onCartUpdated(List<Product> list);
    }
}

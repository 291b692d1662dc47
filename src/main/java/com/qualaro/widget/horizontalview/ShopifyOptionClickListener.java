/*
 * Opens the bottom sheet for a dropdown-style option row, passing the option's values, the index
 * held in a one-element array and the option name. It hands the sheet a
 * ShopifyOptionSelectionListener that reports the pick. The array is shared with that listener, so
 * each later open starts at the last picked index. adapter.context must be an AppCompatActivity
 * for the cast.
 */
package com.qualaro.widget.horizontalview;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.qualaro.robin.kotlin.ui.productdetails.fragment.ProductDetailShopifyOptionBottomSheetFragment;

import data.store.model.ProductOption;

import java.util.List;

class ShopifyOptionClickListener implements View.OnClickListener {
    final HorizontalOptionsAdapter.ViewHolder holder;
    final ProductOption option;
    final HorizontalOptionsAdapter adapter;
    final List options;
    final int position;
    /**
     * One-element array so the selection listener can write the picked index back where this
     * listener reads it.
     */
    final int[] selectedIndex;

    ShopifyOptionClickListener(HorizontalOptionsAdapter adapter, List options, int[] selectedIndex, ProductOption option, HorizontalOptionsAdapter.ViewHolder holder, int position) {
        this.adapter = adapter;
        this.options = options;
        this.selectedIndex = selectedIndex;
        this.option = option;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
            ProductDetailShopifyOptionBottomSheetFragment fragment = new ProductDetailShopifyOptionBottomSheetFragment(options, selectedIndex[0], option.getName());
        fragment.show(((AppCompatActivity) adapter.context).getSupportFragmentManager(), fragment.getTag());
        fragment.setOnItemClickedListener(new ShopifyOptionSelectionListener(this, fragment));
    }
}

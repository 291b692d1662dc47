/*
 * Receives the bottom sheet's choice for one dropdown row. A selected item updates the row's text;
 * for a position other than -1, it also stores the index in the shared array and notifies the
 * adapter's optionValueListener, or eventListener on KartRocket and Opencart stores. This mirrors
 * the adapter's own dispatch but leaves the value list's highlight alone. The sheet is dismissed
 * in every case.
 */
package com.qualaro.widget.horizontalview;

import com.qualaro.robin.kotlin.ui.productdetails.fragment.ProductDetailShopifyOptionBottomSheetFragment;

import app.core.model.AppConfig;
import model.OptionValue;
import data.store.model.ProductOption;

class ShopifyOptionSelectionListener implements ProductDetailShopifyOptionBottomSheetFragment.OnItemClickedListener {
    final ShopifyOptionClickListener clickListener;
    final ProductDetailShopifyOptionBottomSheetFragment fragment;

    ShopifyOptionSelectionListener(ShopifyOptionClickListener clickListener, ProductDetailShopifyOptionBottomSheetFragment fragment) {
        this.clickListener = clickListener;
        this.fragment = fragment;
    }

    @Override
    public void onItemClicked(String name, boolean isSelected,int position) {
        if (isSelected) {
            clickListener.holder.dropdownValue.setText(name);
            if (position != -1) {
                // The option is read from the adapter's current option list at the row position
                // captured when the card listener was built, while the value comes from the value
                // list captured at that time.
                ProductOption option = (ProductOption) clickListener.adapter.options.get(clickListener.position);
                clickListener.selectedIndex[0] = position;
                if (clickListener.adapter.optionValueListener != null) {
                    OptionValue val = (OptionValue) clickListener.options.get(position);
                    clickListener.adapter.optionValueListener.onOptionSelected(option, val, clickListener.position, "", position);
                } else if (AppConfig.STORE_PLATFORM.equals("KartRocket") ||
                        AppConfig.STORE_PLATFORM.equals("Opencart")) {
                    clickListener.adapter.eventListener.onOptionPicked(option, (OptionValue) clickListener.options.get(position), clickListener.position);
                }
            }
            fragment.dismiss();
        } else {
            fragment.dismiss();
        }
    }
}

/*
 * Builds a bar holding a summary text that takes the spare width and a button, colours it from the
 * app's primary and toolbar content colours, then fills it from the cart. refresh reads the count
 * and the products from CartHelper, sums price times quantity and writes both into the summary.
 * Subclasses give the button its text and action through the protected field.
 */
package com.qualaro.widget.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualaro.robin.storage.CartHelper;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.StoreUiHelper;

import app.core.model.AppConfig;
import app.data.model.Product;

/**
 * A bar with the cart's item count and total and a button to the cart. refresh() reads the cart
 * again; the bar hides while the cart is empty.
 */
public class CartBottomSheet extends LinearLayout {

    private final TextView summary;
    protected final Button button;

    public CartBottomSheet(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = StoreUiHelper.dpToPx(12.0);
        // Vertical padding is half the horizontal: 12dp at the sides, 6dp above and below.
        setPadding(padding, padding / 2, padding, padding / 2);
        summary = new TextView(context);
        // Width 0 with weight 1 gives the summary all the width the button leaves.
        addView(summary, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        button = new Button(context);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Both colours share one try, so a string Color.parseColor rejects skips any colour not
        // yet applied and keeps the defaults.
        try {
            if (AppConfig.PRIMARY_COLOR != null && !AppConfig.PRIMARY_COLOR.isEmpty()) {
                setBackgroundColor(Color.parseColor(AppConfig.PRIMARY_COLOR));
            }
            if (AppConfig.TOOLBAR_CONTENT_COLOR != null && !AppConfig.TOOLBAR_CONTENT_COLOR.isEmpty()) {
                summary.setTextColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs last, once the summary view exists.
        refresh();
    }

    public void refresh() {
        int count = CartHelper.getCartCount(null);
        float total = 0f;
        for (Product product : CartHelper.getCartProducts(null, "")) {
            // A null quantity counts as 1 and a null price as 0: products at 10.0 × 2 and 5.5 with
            // no quantity total 25.5.
            int quantity = product.getQuantity() == null ? 1 : product.getQuantity();
            total += (product.getSellingPrice() == null ? 0f : product.getSellingPrice()) * quantity;
        }
        // Only a count of exactly 1 reads "item"; 0 and the rest read "items".
        summary.setText(count + (count == 1 ? " item  |  " : " items  |  ") + PriceFormatter.formatPrice(total));
        // GONE rather than INVISIBLE, so an empty cart leaves no gap.
        setVisibility(count > 0 ? VISIBLE : GONE);
    }
}

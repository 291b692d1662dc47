package com.qualaro.widget.checkout;

import android.app.Activity;
import android.content.Context;

import com.qualaro.utils.NavigationUtils;
import com.qualaro.widget.bottomsheet.CartBottomSheet;

import app.core.model.Widget;
import model.ActionItem;

/**
 * The checkout widget of a page: the cart bar, whose button (titled by the widget's title, else
 * "Checkout") opens the cart page. The copy in the drawer (fromCheckout) is the one the home
 * screen refreshes on resume.
 */
public class CheckoutWidget extends CartBottomSheet {

    public CheckoutWidget(final Activity activity, final Context context, Widget widget, boolean fromCheckout) {
        super(context);
        String title = widget.getTitle() == null ? "" : widget.getTitle().optString("name");
        button.setText(title.isEmpty() ? "Checkout" : title);
        button.setOnClickListener(v -> {
            ActionItem cart = new ActionItem();
            cart.setType("page");
            cart.setValue("cart");
            NavigationUtils.openDeepLink(activity, context, cart, "Checkout Widget");
        });
    }
}

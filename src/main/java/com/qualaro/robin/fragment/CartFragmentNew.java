/*
 * onCreateView finds the views and wires the list's callbacks and the checkout button. On stores
 * that stack discounts, it also shows the discount panel, whose listener keeps the checkout URL it
 * reports. Each onResume runs loadCart, which shows the stored lines twice: first against
 * themselves, then against the products fetched for their ids. showCart refreshes the empty text,
 * the checkout button, the total and the badge each time. The lines live in cartProducts, which
 * checkout reads and hands on through the static FeatureFlags, either as FeatureFlags.cartProducts
 * or on the current order.
 */
package com.qualaro.robin.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.qualaro.robin.R;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.MultiVendorActivity;
import com.qualaro.robin.activity.MyAddressActivity;
import com.qualaro.robin.activity.OrderSummaryActivity;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.data.viewmodel.CartViewModel;
import com.qualaro.robin.kotlin.integration.stackdiscounts.StackDiscountUI;
import com.qualaro.robin.kotlin.mvvm.factory.CartViewModelFactory;
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.verticallist.cart.CartListView;

import app.core.model.FeatureFlags;
import app.core.model.UserSession;
import app.data.model.Product;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The cart, in the bottom bar's cart tab and in CartActivity: its lines in a CartListView (quantities, removal and opening a product are handled by
 * the rows), the total, and checkout. Where the store stacks discounts, their panel takes the codes and
 * gives the checkout address that checkout then opens. With the multi-vendor checkout the lines go to
 * MultiVendorActivity, split by vendor; otherwise checkout goes on as each vendor's does there: to
 * the order summary with the default address, to the address list, or to login first.
 */
public class CartFragmentNew extends Fragment {

    CartListView cartListView;
    FontTextView totalText, emptyText;
    FontButton checkoutButton;
    DatabaseHelper cartStore;
    List<Product> cartProducts = new ArrayList<>();
    /**
     * Stays empty until the discount panel reports a URL. Checkout opens the browser only while it
     * is non-empty.
     */
    String stackDiscountCheckoutUrl = "";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cart, container, false);
        cartStore = MyApplicationKt.Companion.getInstance().getRobinSettings();
        cartListView = view.findViewById(R.id.cart_list);
        totalText = view.findViewById(R.id.cart_total_text);
        emptyText = view.findViewById(R.id.empty_cart_text);
        checkoutButton = view.findViewById(R.id.checkout_button);

        // Removals go through CartHelper and reload the whole cart. Changes reported by the rows
        // only recompute the total from the list they pass.
        cartListView.setListener(new CartListView.CartListener() {
            @Override
            public void onRemoveProduct(Product product, int position) {
                CartHelper.removeFromCart(product);
                loadCart();
            }

            @Override
            public void onCartChanged(List<Product> list) {
                showTotal(list);
            }

            @Override
            public void onViewProduct(Product product) {
                NavigationUtils.openProductDetails(requireActivity(), product.getProductID(), "Cart");
            }

            @Override
            public void onBoxRemoveRequested() {
                loadCart();
            }

            @Override
            public void onCartUpdated(List<Product> list) {
                showTotal(list);
                StoreUiHelper.updateCartBadge(requireActivity(), requireActivity());
            }
        });
        checkoutButton.setOnClickListener(this::checkout);
        if (FeatureFlags.stackDiscountsEnabled) {
            StackDiscountUI stackDiscounts = view.findViewById(R.id.stack_discount_view);
            stackDiscounts.setVisibility(View.VISIBLE);
            // Each report replaces the stored URL, so checkout uses the last one.
            stackDiscounts.setStackDiscountListener(url -> stackDiscountCheckoutUrl = url);
            stackDiscounts.initialize(requireActivity(), new CartViewModelFactory(requireActivity()).create(CartViewModel.class), cartStore);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCart();
    }

    /**
     * Shows the cart's lines, then again with their products as the store has them now (their
     * variants, quantity-break tiers among them), by which the rows reprice the lines.
     */
    private void loadCart() {
        cartProducts = CartHelper.getCartProducts(cartStore, "");
        // The first pass uses a copy of the lines as their own catalogue, so the cart shows at
        // once, before the fetch answers.
        showCart(new ArrayList<>(cartProducts));
        // A LinkedHashSet drops repeated ids while keeping the cart's order. Lines for product 12
        // in two variants plus product 34 give "12,34".
        Set<String> ids = new LinkedHashSet<>();
        for (Product product : cartProducts) ids.add(product.getProductID());
        // An empty cart needs no fetch, since the first pass has already shown the empty state.
        if (ids.isEmpty()) return;
        ApiClient.fetchProducts(String.join(",", ids), (products, list) -> {
            // The answer can come after the fragment has left its activity; without the isAdded
            // check, requireActivity in showCart would throw.
            if (isAdded()) showCart(products);
        });
    }

    private void showCart(List<Product> catalogue) {
        cartListView.updateCart(cartProducts, catalogue, requireActivity());
        // With no lines, the empty text shows and checkout is disabled.
        emptyText.setVisibility(cartProducts.isEmpty() ? View.VISIBLE : View.GONE);
        checkoutButton.setEnabled(!cartProducts.isEmpty());
        showTotal(cartProducts);
        StoreUiHelper.updateCartBadge(requireActivity(), requireActivity());
    }

    /**
     * A missing quantity counts as zero. A line at 2.5 with quantity 3 plus one at 10 with
     * quantity 1 totals 17.5.
     */
    private void showTotal(List<Product> products) {
        float total = 0;
        for (Product product : products) {
            int quantity = product.getQuantity() == null ? 0 : product.getQuantity();
            total += product.getSellingPrice() * quantity;
        }
        totalText.setText(PriceFormatter.formatPrice(total));
    }

    /**
     * The multi-vendor flow takes precedence over a stack discount URL. Both skip the total,
     * analytics and address steps below.
     */
    private void checkout(View view) {
        // Split by vendor, each vendor's lines check out on their own (step 2 there)
        if (FeatureFlags.multiVendorCheckoutEnabled) {
            FeatureFlags.cartProducts = cartProducts;
            startActivity(new Intent(requireActivity(), MultiVendorActivity.class));
            return;
        }
        if (!stackDiscountCheckoutUrl.isEmpty()) {
            startActivity(new Intent(requireActivity(), BrowserActivity.class).putExtra("url", stackDiscountCheckoutUrl));
            return;
        }
        // The total is worked out again from cartProducts, not read from the shown text, with the
        // same zero for a missing quantity.
        float totalPrice = 0;
        for (Product product : cartProducts) {
            int quantity = product.getQuantity() == null ? 0 : product.getQuantity();
            totalPrice += product.getSellingPrice() * quantity;
        }
        // These writes change the shared order object returned by FeatureFlags.getCurrentOrder.
        FeatureFlags.getCurrentOrder().totalPrice = totalPrice;
        FeatureFlags.getCurrentOrder().orderedItems = cartProducts;
        Analytics.trackCheckout(FeatureFlags.getCurrentOrder(), 1, requireActivity());

        Intent intent;
        // A signed-out user goes to login. A signed-in user with a default address gets it as the
        // shipping address and goes straight to the summary; otherwise they go to the address
        // list.
        if (UserSession.getCurrentUser() == null) {
            intent = new Intent(requireActivity(), LoginActivityKt.class);
        } else if (UserSession.getCurrentUser().defaultAddress != null) {
            FeatureFlags.getCurrentOrder().setShippingAddress(UserSession.getCurrentUser().defaultAddress);
            intent = new Intent(requireActivity(), OrderSummaryActivity.class);
        } else {
            intent = new Intent(requireActivity(), MyAddressActivity.class);
        }
        // All three destinations get the same source extra.
        intent.putExtra("source", "cart");
        startActivity(intent);
    }
}

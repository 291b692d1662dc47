/*
 * Handles a click on a cart row by passing the values it was built with, together with the clicked
 * view, to CartAdapter.decrementQuantity. The counter and pending flag are atomic objects held by
 * reference, so every listener built with the same objects shares their state.
 */
package com.qualaro.widget.verticallist.cart;

import android.view.View;

import app.data.model.Product;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class ItemClickListener implements View.OnClickListener {
    public final CartAdapter adapter;

    /**
     * Fixed at construction, so the adapter receives this value rather than the row's position at
     * click time.
     */
    public final int position;

    public final CartAdapter.CartViewHolder holder;

    public final AtomicInteger counter;

    public final AtomicBoolean pending;

    public final Product product;

    public ItemClickListener(CartAdapter adapter, int position, CartAdapter.CartViewHolder holder, AtomicInteger counter, AtomicBoolean pending, Product product) {

        this.adapter = adapter;

        this.position = position;

        this.holder = holder;

        this.counter = counter;

        this.pending = pending;

        this.product = product;

    }

    @Override
    public final void onClick(View it) {

        this.adapter.decrementQuantity(this.position, this.holder, this.counter, this.pending, this.product, it);

    }

}

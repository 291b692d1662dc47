/*
 * Shows past orders in a RecyclerView using template_order_status_kt rows. The public static bind
 * does all the filling and click wiring, so the same row layout can be bound without this adapter.
 * The status text goes through StringUtils.fetchTranslation with the order's translate key and raw
 * status. A tap starts ReOrderActivityKt with the order id. The list is fixed at construction.
 */
package com.qualaro.robin.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.ui.reorderproduct.activity.ReOrderActivityKt;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.StringUtils;

import model.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer's past orders: number, status, date and total. Tapping an order opens the re-order
 * screen for it.
 */
public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.ViewHolder> {

    private final Context context;
    private final List<Order> orders;

    public OrdersAdapter(Context context, List<Order> orders) {
        this.context = context;
        this.orders = orders == null ? new ArrayList<Order>() : orders;
    }

    /** Binds an order into a template_order_status_kt row; a tap opens its re-order screen. */
    public static void bind(final Context context, View row, final Order order) {
        // A missing or empty order number falls back to the order id.
        String number = order.getOrderNumber() == null || order.getOrderNumber().isEmpty() ? order.getOrderID() : order.getOrderNumber();
        ((TextView) row.findViewById(R.id.order_number_text)).setText(number);
        ((TextView) row.findViewById(R.id.order_status_text))
                .setText(StringUtils.fetchTranslation(order.getOrderStatusTranslateKey(), order.getOrderStatus()));
        // A null creation time shows as empty. Longer strings are cut to their first ten
        // characters, and shorter ones are shown whole.
        String date = order.createdAt == null ? "" : order.createdAt;
        ((TextView) row.findViewById(R.id.order_date_text)).setText(date.length() > 10 ? date.substring(0, 10) : date);
        ((TextView) row.findViewById(R.id.order_total_text)).setText(PriceFormatter.formatPrice(order.getTotalPrice()));
        row.setOnClickListener(v -> {
            Intent intent = new Intent(context, ReOrderActivityKt.class);
            // The "orderId" extra carries getOrderID, not the display number, so the re-order
            // screen receives the id even when a number is shown.
            intent.putExtra("orderId", order.getOrderID());
            context.startActivity(intent);
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.template_order_status_kt, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        bind(context, holder.itemView, orders.get(position));
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}

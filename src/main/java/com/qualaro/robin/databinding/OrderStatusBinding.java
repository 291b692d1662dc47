/*
 * Data binding class for the order status row. It finds the four text views once and holds one
 * Order variable. On each rebind it hands the root view and the order to OrdersAdapter.bind, which
 * fills the row. setOrders and setVariable both store the order and then request a rebind through
 * LayoutBinding's invalidateAll.
 */
package com.qualaro.robin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import com.qualaro.robin.BR;
import com.qualaro.robin.R;
import com.qualaro.robin.adapters.OrdersAdapter;

import model.Order;

/**
 * Binding of template_order_status_kt: an order's number, status, date and total, filled the way
 * the orders lists fill this row (OrdersAdapter.bind).
 */
public class OrderStatusBinding extends LayoutBinding {

    public final TextView orderNumberText;
    public final TextView orderStatusText;
    public final TextView orderDateText;
    public final TextView orderTotalText;

    private Order mOrders;

    public OrderStatusBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        orderNumberText = root.findViewById(R.id.order_number_text);
        orderStatusText = root.findViewById(R.id.order_status_text);
        orderDateText = root.findViewById(R.id.order_date_text);
        orderTotalText = root.findViewById(R.id.order_total_text);
    }

    public static OrderStatusBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.template_order_status_kt, root, attachToRoot);
    }

    public static OrderStatusBinding bind(View view) {
        return DataBindingUtil.bind(view);
    }

    public Order getOrders() {
        return mOrders;
    }

    public void setOrders(Order orders) {
        mOrders = orders;
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only the orders variable is accepted; any other id returns false so the binding
        // framework knows it was not handled here.
        if (variableId == BR.orders) {
            // The cast assumes the framework passes an Order for this id.
            setOrders((Order) variable);
            return true;
        }
        return false;
    }

    @Override
    protected void bindViews() {
        // With no order set, a rebind changes nothing and the views keep what they last showed.
        if (mOrders != null) {
            OrdersAdapter.bind(getRoot().getContext(), getRoot(), mOrders);
        }
    }
}

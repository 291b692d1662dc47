package com.qualaro.robin.kotlin.views.orders.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.R
import com.qualaro.robin.adapters.OrdersAdapter
import com.qualaro.robin.kotlin.data.viewmodel.MyOrdersViewModel
import model.Order

/**
 * The orders tab: number, status, date and total of each order, in the order status row. Tapping
 * an order opens the re-order screen for it.
 */
class OrderAdapter(
    private val context: Context,
    private val viewModel: MyOrdersViewModel
) : RecyclerView.Adapter<OrderAdapter.ViewHolder>() {

    private val items: MutableList<Order> = ArrayList()

    fun getItems(): MutableList<Order> = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.template_order_status_kt, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        OrdersAdapter.bind(context, holder.itemView, items[position])
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}

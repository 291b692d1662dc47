package com.qualaro.robin.kotlin.view.reorder.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import app.data.model.Product
import com.qualaro.robin.R
import com.qualaro.robin.adapters.OrderItemsAdapter

/**
 * The lines of a past order to buy again, each with a check box; lines out of stock cannot be
 * ticked. Every change of the ticked lines is reported to the listener, and so is the current
 * selection when the listener is set.
 */
class ReOrderAdapter(private val context: Context) : RecyclerView.Adapter<ReOrderAdapter.ViewHolder>() {

    interface ReOrderAdapterListener {
        fun onSelectionChanged(selected: ArrayList<Product>?)
    }

    private var products: ArrayList<Product> = ArrayList()
    private val selected = ArrayList<Product>()
    private var listener: ReOrderAdapterListener? = null

    fun setListener(listener: ReOrderAdapterListener) {
        this.listener = listener
        listener.onSelectionChanged(ArrayList(selected))
    }

    /** The lines, ticked as they come (isSelected) when in stock. */
    fun setProducts(products: ArrayList<Product>) {
        this.products = products
        selected.clear()
        selected.addAll(products.filter { it.isSelected && it.isStockAvailable })
        notifyDataSetChanged()
        listener?.onSelectionChanged(ArrayList(selected))
    }

    /** Ticks every line in stock, or none. */
    fun setProductsSelection(allSelected: Boolean, products: ArrayList<Product>) {
        this.products = products
        selected.clear()
        if (allSelected) selected.addAll(products.filter { it.isStockAvailable })
        notifyDataSetChanged()
        listener?.onSelectionChanged(ArrayList(selected))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_order_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val product = products[position]
        OrderItemsAdapter.bind(context, holder.itemView, product)
        holder.check.visibility = View.VISIBLE
        holder.check.setOnCheckedChangeListener(null)
        holder.check.isEnabled = product.isStockAvailable
        holder.check.isChecked = selected.contains(product)
        holder.check.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) selected.add(product) else selected.remove(product)
            listener?.onSelectionChanged(ArrayList(selected))
        }
    }

    override fun getItemCount(): Int = products.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val check: CheckBox = view.findViewById(R.id.item_check)
    }
}

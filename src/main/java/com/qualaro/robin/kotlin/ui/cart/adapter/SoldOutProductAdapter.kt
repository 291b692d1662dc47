/*
 * Shows plain text lines, one per row. The caller replaces them as a whole through setItems.
 */
package com.qualaro.robin.kotlin.ui.cart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.R

/**
 * The lines of the cart-changes dialog: which products sold out or had their quantity changed.
 */
class SoldOutProductAdapter : RecyclerView.Adapter<SoldOutProductAdapter.ViewHolder>() {

    private var items: List<String> = ArrayList()

    fun setItems(items: List<String>) {
        // Keeps the given list reference itself, and notifyDataSetChanged redraws every row at
        // once, so an empty list clears the rows.
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_text, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.text.text = items[position]
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.item_text)
    }
}

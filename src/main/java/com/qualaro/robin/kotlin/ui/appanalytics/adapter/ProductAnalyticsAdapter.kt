/*
 * Binds a fixed list given at construction, one name and one count per row. Each item supplies
 * either its label pair or its key pair.
 */
package com.qualaro.robin.kotlin.ui.appanalytics.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.clienthistory.AnalyticsProductItem

/**
 * Rows of a product analytics tab: the viewed tab has a label with its count, the others a key
 * (product or keyword) with doc_count.
 */
class ProductAnalyticsAdapter(
    private val products: List<AnalyticsProductItem>,
    private val context: Context
) : RecyclerView.Adapter<ProductAnalyticsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_product_stat, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = products[position]
        // A non-empty label decides both fields, so a row never mixes the label with doc_count.
        // For example, label "Viewed" with label_doc_count 12 shows "Viewed" and "12", whatever
        // key and doc_count hold.
        val labelled = item.label.isNotEmpty()
        holder.name.text = if (labelled) item.label else item.key
        holder.count.text = (if (labelled) item.label_doc_count else item.doc_count).toString()
    }

    /**
     * The list comes from the constructor and no method replaces it, so the row count stays fixed.
     */
    override fun getItemCount(): Int = products.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.stat_name)
        val count: TextView = view.findViewById(R.id.stat_count)
    }
}

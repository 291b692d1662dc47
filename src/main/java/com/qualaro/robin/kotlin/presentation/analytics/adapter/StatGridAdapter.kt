/*
 * Shows a fixed list of AnalyticsStat given at construction, one item_stat row per entry with its
 * value above its title. No method changes the list, so a new set of figures needs a new adapter.
 */
package com.qualaro.robin.kotlin.presentation.analytics.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.clienthistory.AnalyticsStat

/**
 * The figures of the event analytics page: each value over its title.
 */
class StatGridAdapter(
    private val context: Context,
    private val stats: List<AnalyticsStat>
) : RecyclerView.Adapter<StatGridAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_stat, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Value and title go in as given, with no formatting.
        holder.value.text = stats[position].value
        holder.label.text = stats[position].title
    }

    override fun getItemCount(): Int = stats.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val value: TextView = view.findViewById(R.id.stat_value)
        val label: TextView = view.findViewById(R.id.stat_label)
    }
}

/*
 * Shows each Country's name in a search-text row. A single optional click callback, set at any
 * time through setOnCountryClickListener, receives the tapped row's country. While no callback is
 * set, taps are ignored.
 */
package com.qualaro.robin.kotlin.views.countrylist.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.model.Country
import com.qualaro.robin.R

/**
 * The countries offered for the chosen language; a tap hands the country to the click listener.
 */
class CountryListAdapter(
    private val countries: List<Country>,
    private val context: Context
) : RecyclerView.Adapter<CountryListAdapter.ViewHolder>() {

    private var onCountryClick: ((Country?) -> Unit)? = null

    fun setOnCountryClickListener(listener: (Country?) -> Unit) {
        onCountryClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_text, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val country = countries[position]
        holder.name.text = country.name
        // onCountryClick is read when the tap happens, so a listener set after the rows were bound
        // still gets their taps.
        holder.itemView.setOnClickListener { onCountryClick?.invoke(country) }
    }

    override fun getItemCount(): Int = countries.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.item_text)
    }
}

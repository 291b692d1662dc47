/*
 * Binds option values to radio rows. selectedPosition is the adapter's only changing state, and
 * each tap rebinds all rows, so only the tapped row stays checked.
 */
package com.qualaro.robin.kotlin.common.product.adapter

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.R
import model.OptionValue

/**
 * The values of one product option in the option sheet, the current one marked and sold-out ones
 * struck through. A tap marks the value and reports its position and name.
 */
class ProductOptionAdapter(
    private val optionValues: List<OptionValue>,
    private var selectedPosition: Int,
    private val context: Context,
    private val onOptionClicked: (position: Int, optionValue: String) -> Unit
) : RecyclerView.Adapter<ProductOptionAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_choice, parent, false))

    /**
     * Check state and strike-through are set on every bind because holders are recycled; a reused
     * row would otherwise keep the previous value's look.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val value = optionValues[position]
        holder.choice.text = value.name
        holder.choice.isChecked = position == selectedPosition
        // The flag is cleared explicitly for in-stock values, so a row recycled from a sold-out
        // value loses its strike-through.
        holder.choice.paintFlags = if (value.isOutOfStock) {
            holder.choice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            holder.choice.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
        // The position is read from the holder at tap time, while the name is the value captured
        // when the row was bound.
        holder.itemView.setOnClickListener {
            selectedPosition = holder.adapterPosition
            // Rebinding every row clears the previously checked radio before the caller is told.
            notifyDataSetChanged()
            onOptionClicked(selectedPosition, value.name)
        }
    }

    /**
     * An empty list shows no rows.
     */
    override fun getItemCount(): Int = optionValues.size

    /**
     * Wraps an item_choice row, whose radio is choice_radio.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val choice: RadioButton = view.findViewById(R.id.choice_radio)
    }
}

/*
 * Data enters through updateItems, which also finds the row to mark by comparing each addressID
 * with defaultAddressId as text. Binding checks the radio of that one position; a tap moves it and
 * redraws every row. Delete leaves the row in place: onDelete receives the id and position, and
 * the list changes only when new items are given. Row text comes from the static bindAddress.
 */
package com.qualaro.robin.kotlin.presentation.address.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.core.model.Address
import com.qualaro.robin.R
import com.qualaro.robin.activity.NewAddressActivity
import com.qualaro.robin.storage.DatabaseHelper

/**
 * The customer's saved addresses, each with edit and delete. When a default may be chosen, a row
 * carries a choice mark: the stored default starts marked, and a tap marks the row and tells the
 * OnSelectionListener. Delete asks first, then hands the address id and row to onDelete; edit
 * opens the address form on that address.
 */
class AddressListAdapter(
    private val context: Context,
    private val activity: Activity,
    private val onDelete: (addressId: String, position: Int) -> Unit,
    private val defaultAddressId: Int,
    private val canSelectDefault: Boolean,
    private val addressSource: DatabaseHelper?
) : RecyclerView.Adapter<AddressListAdapter.ViewHolder>() {

    interface OnSelectionListener {
        fun onItemSelected(position: Int)
    }

    /**
     * Holds the very list passed to updateItems, not a copy.
     */
    private var items: MutableList<Address> = ArrayList()
    private var selectionListener: OnSelectionListener? = null
    /**
     * -1 when nothing is marked: no list yet, or no address matched.
     */
    private var selectedPosition = -1

    fun setOnSelectionListener(listener: OnSelectionListener) {
        selectionListener = listener
    }

    fun updateItems(addresses: MutableList<Address>) {
        items = addresses
        // Example: defaultAddressId 12 becomes "12"; the first address with that id is marked, or
        // -1 if none matches.
        selectedPosition = items.indexOfFirst { it.addressID == defaultAddressId.toString() }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_address, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val address = items[position]
        bindAddress(holder.itemView, address)
        holder.defaultLabel.visibility =
            if (address.addressID == defaultAddressId.toString()) View.VISIBLE else View.GONE
        holder.select.visibility = if (canSelectDefault) View.VISIBLE else View.GONE
        // Only selectedPosition's row is checked, so each redraw leaves at most one mark.
        holder.select.isChecked = position == selectedPosition
        holder.itemView.setOnClickListener {
            if (canSelectDefault) {
                // Read at tap time, as the row's position may have moved since it was bound.
                selectedPosition = holder.adapterPosition
                notifyDataSetChanged()
                selectionListener?.onItemSelected(selectedPosition)
            }
        }
        holder.edit.visibility = View.VISIBLE
        holder.edit.setOnClickListener {
            // The address reaches the form only through this static field, set just before the
            // start; the Intent carries no extras.
            NewAddressActivity.editingAddress = address
            activity.startActivity(Intent(activity, NewAddressActivity::class.java))
        }
        holder.delete.visibility = View.VISIBLE
        holder.delete.setOnClickListener {
            // OK calls onDelete with the position read when pressed; cancel only closes the
            // dialog.
            AlertDialog.Builder(activity)
                .setTitle(R.string.popup_title_warning)
                .setMessage(R.string.want_to_removeaddress_message)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    onDelete(address.addressID, holder.adapterPosition)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val select: RadioButton = view.findViewById(R.id.address_select)
        val defaultLabel: TextView = view.findViewById(R.id.address_default)
        val edit: ImageView = view.findViewById(R.id.address_edit)
        val delete: ImageView = view.findViewById(R.id.address_delete)
    }

    companion object {
        /** Name, the address lines and the phone of an item_address row. */
        @JvmStatic
        fun bindAddress(row: View, address: Address) {
            row.findViewById<TextView>(R.id.address_name).text = address.name
            // Example: "1 Main St", an empty address2, "Paris" and null other parts give "1 Main
            // St, Paris".
            row.findViewById<TextView>(R.id.address_text).text = listOf(
                address.address1, address.address2, address.city, address.state, address.zipcode, address.country
            ).filter { !it.isNullOrEmpty() }.joinToString(", ")
            val phone = row.findViewById<TextView>(R.id.address_phone)
            phone.text = address.phone
            // Set on every bind, as rows are reused: hidden for a null or empty phone.
            phone.visibility = if (address.phone.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }
}

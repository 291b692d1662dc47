/*
 * Shows one list built from two. Positions below appliedCoupons.size read the applied codes, and
 * later positions read automaticDiscounts. appliedCoupons is the caller's own list, so its changes
 * show only once the caller notifies the adapter. setAutomaticDiscounts does not redraw either.
 */
package com.qualaro.robin.kotlin.integration.stackdiscounts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.R

/**
 * Chips of the discount codes on the cart: the applied codes (the list the panel keeps), each
 * with a remove icon reported to the OnCouponRemovedListener, then the automatic discounts, which
 * cannot be removed.
 */
class StackCouponAdapter(private val appliedCoupons: ArrayList<String>) :
    RecyclerView.Adapter<StackCouponAdapter.ViewHolder>() {

    interface OnCouponRemovedListener {
        fun onCouponRemoved(coupon: String)
    }

    private var automaticDiscounts: List<String> = ArrayList()
    private var listener: OnCouponRemovedListener? = null

    fun setOnCouponRemovedListener(listener: OnCouponRemovedListener) {
        this.listener = listener
    }

    fun setAutomaticDiscounts(discounts: List<String?>) {
        // Null entries are dropped, so ["A", null, "B"] gives two chips.
        automaticDiscounts = discounts.filterNotNull()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_coupon, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val applied = position < appliedCoupons.size
        // With 2 applied codes and 3 automatic ones, position 3 reads automaticDiscounts[1].
        val coupon = if (applied) appliedCoupons[position] else automaticDiscounts[position - appliedCoupons.size]
        holder.text.text = coupon
        holder.remove.visibility = if (applied) View.VISIBLE else View.GONE
        // Set on every row, but the icon is gone on automatic rows, so only applied codes can be
        // reported.
        holder.remove.setOnClickListener { listener?.onCouponRemoved(coupon) }
    }

    /**
     * Applied plus automatic: 2 + 3 gives 5 rows.
     */
    override fun getItemCount(): Int = appliedCoupons.size + automaticDiscounts.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.coupon_text)
        val remove: ImageView = view.findViewById(R.id.coupon_remove)
    }
}

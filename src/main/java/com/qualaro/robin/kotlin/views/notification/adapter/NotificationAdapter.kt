/*
 * Shows each NotificationItem in a media row: title, message, and the date in the meta line, with
 * an image when one is given. A tap builds an ActionItem from the item's title, type and value,
 * which NavigationUtils.openDeepLink opens with "Notification" as its source. The list is the
 * caller's ArrayList, which the adapter reads but never changes.
 */
package com.qualaro.robin.kotlin.views.notification.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.data.model.response.NotificationItem
import com.qualaro.utils.NavigationUtils
import model.ActionItem

/**
 * The notifications tab: image, title, message and date of each notification the store sent. A
 * tap opens what it points at (its type and value).
 */
class NotificationAdapter(
    private val items: ArrayList<NotificationItem>,
    private val context: Context,
    private val activity: Activity
) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_media_row, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.text.text = item.message
        holder.meta.text = item.date
        // Both branches set visibility because a recycled holder keeps the state of its earlier
        // row; a null or empty image hides the image view.
        if (item.image.isNullOrEmpty()) {
            holder.image.visibility = View.GONE
        } else {
            holder.image.visibility = View.VISIBLE
            Glide.with(context).load(item.image).into(holder.image)
        }
        holder.itemView.setOnClickListener {
            val action = ActionItem()
            // Null fields become empty strings, so the ActionItem never holds null; for example,
            // type "url" with a null value yields value "".
            action.name = item.title ?: ""
            action.type = item.type ?: ""
            action.value = item.value ?: ""
            NavigationUtils.openDeepLink(activity, context, action, "Notification")
        }
    }

    /**
     * The count is read from the caller's list on each call, so items added to it appear only
     * after the caller notifies the adapter.
     */
    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_image)
        val title: TextView = view.findViewById(R.id.item_title)
        val text: TextView = view.findViewById(R.id.item_text)
        val meta: TextView = view.findViewById(R.id.item_meta)
    }
}

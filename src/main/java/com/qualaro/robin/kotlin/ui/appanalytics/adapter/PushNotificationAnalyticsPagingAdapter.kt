/*
 * The screen appends each page to the public items list and notifies the adapter. Each row reuses
 * the media row layout with its image hidden, and fills a title, a message and one meta line.
 */
package com.qualaro.robin.kotlin.ui.appanalytics.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.clienthistory.PushNotificationResponse

/**
 * The push notifications the store has sent, page after page as the list scrolls: title,
 * message, when it was sent, and how many were sent and opened.
 */
class PushNotificationAnalyticsPagingAdapter(private val context: Context) :
    RecyclerView.Adapter<PushNotificationAnalyticsPagingAdapter.ViewHolder>() {

    /**
     * Public and mutable so the screen can add pages as they arrive; the adapter itself never
     * notifies on changes.
     */
    val items: MutableList<PushNotificationResponse.PushNotification> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_media_row, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.text.text = item.message
        // A missing sentAt leaves the date empty but keeps the separator. For example, null, 40
        // and 7 give "  ·  40 sent, 7 opened".
        holder.meta.text = "${item.sentAt ?: ""}  ·  ${item.sentCount} sent, ${item.openCount} opened"
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.item_title)
        val text: TextView = view.findViewById(R.id.item_text)
        val meta: TextView = view.findViewById(R.id.item_meta)

        init {
            // Hidden once when the holder is created, because bind never touches the image and
            // this list shows none.
            view.findViewById<View>(R.id.item_image).visibility = View.GONE
        }
    }
}

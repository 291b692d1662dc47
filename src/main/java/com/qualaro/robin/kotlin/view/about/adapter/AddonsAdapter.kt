/*
 * Shows a fixed list of AddonsItem in rows of the shared media-row layout, one row per item, with
 * each row's views found once by its ViewHolder. A tap on a row whose item has a link becomes a
 * url ActionItem (name and link), which NavigationUtils.openDeepLink opens with "About" as its
 * source. The adapter never replaces its list.
 */
package com.qualaro.robin.kotlin.view.about.adapter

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
import com.qualaro.robin.kotlin.data.model.about.AddonsItem
import com.qualaro.utils.NavigationUtils
import model.ActionItem

/**
 * The add-ons listed on the About page: image, name and description. An add-on with a link opens
 * it like any url action.
 */
class AddonsAdapter(
    private val context: Context,
    private val items: List<AddonsItem>,
    private val activity: Activity
) : RecyclerView.Adapter<AddonsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_media_row, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.name
        holder.text.text = item.description
        // Add-ons have no meta text, so that line is hidden on every bind.
        holder.meta.visibility = View.GONE
        // Both branches set visibility because a recycled holder keeps the state of the row it
        // showed before; a null or empty image hides the image view.
        if (item.image.isNullOrEmpty()) {
            holder.image.visibility = View.GONE
        } else {
            holder.image.visibility = View.VISIBLE
            Glide.with(context).load(item.image).into(holder.image)
        }
        // The listener is set on every bind; on a row whose link is null or empty, a tap does
        // nothing.
        holder.itemView.setOnClickListener {
            if (!item.link.isNullOrEmpty()) {
                val action = ActionItem()
                action.name = item.name
                action.type = "url"
                action.value = item.link
                NavigationUtils.openDeepLink(activity, context, action, "About")
            }
        }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_image)
        val title: TextView = view.findViewById(R.id.item_title)
        val text: TextView = view.findViewById(R.id.item_text)
        val meta: TextView = view.findViewById(R.id.item_meta)
    }
}

/*
 * Binds store apps to item_media_row rows: the name as title, the customer name as meta, and the
 * logo loaded by Glide. setViewType changes a flag and does not redraw. It should therefore come
 * before updateList, whose notifyDataSetChanged rebinds every row.
 */
package com.qualaro.robin.kotlin.feature.clients.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.clienthistory.AppInfo

/**
 * Store apps of the preview app. The full list (setViewType(true)) shows each app's live Android
 * version beside its name; search results show the app id instead. A tap hands the app to
 * onSelected.
 */
class ClientListAdapter(
    private val context: Context,
    private val onSelected: (AppInfo) -> Unit
) : RecyclerView.Adapter<ClientListAdapter.ViewHolder>() {

    /**
     * Replaced, not copied, by updateList; empty until the first call, so the list starts with no
     * rows.
     */
    private var apps: List<AppInfo> = ArrayList()
    private var fullList = true

    fun setViewType(fullList: Boolean) {
        this.fullList = fullList
    }

    fun updateList(apps: List<AppInfo>) {
        this.apps = apps
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_media_row, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = apps[position]
        holder.title.text = app.name
        // The second line is chosen at each bind, so a setViewType change after binding shows only
        // on rows bound later.
        holder.text.text = if (fullList) app.qualaro_version.live_android else app.appid
        holder.meta.text = app.customer_name
        Glide.with(context).load(app.logo).into(holder.image)
        // Each bind sets a new listener holding that row's app, so a recycled view reports the app
        // it now shows.
        holder.itemView.setOnClickListener { onSelected(app) }
    }

    override fun getItemCount(): Int = apps.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_image)
        val title: TextView = view.findViewById(R.id.item_title)
        val text: TextView = view.findViewById(R.id.item_text)
        val meta: TextView = view.findViewById(R.id.item_meta)
    }
}

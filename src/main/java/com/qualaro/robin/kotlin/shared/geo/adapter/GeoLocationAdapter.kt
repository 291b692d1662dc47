/*
 * Shows regional store entries from a list the screen fills through getItems, and restarts the app
 * into the one tapped. Each bind sets the display name, loads the flag with Glide, and adds a
 * click handler. The handler saves the chosen app id and display name through AppConfig, then
 * launches the splash screen in a fresh task. The adapter never notifies on its own, so the caller
 * must do so after filling the list.
 */
package com.qualaro.robin.kotlin.shared.geo.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.model.AppConfig
import com.bumptech.glide.Glide
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt
import model.ActionItem

/**
 * The store's regional apps (multiple geos): flag image and display name. Picking one remembers
 * its app id and name and starts the app again from the splash screen, which loads that store.
 */
class GeoLocationAdapter(private val context: Context) :
    RecyclerView.Adapter<GeoLocationAdapter.ViewHolder>() {

    /**
     * Changed only from outside through getItems; the adapter calls no notify method, so new items
     * show only after the caller notifies.
     */
    private val items: MutableList<ActionItem> = ArrayList()

    fun getItems(): MutableList<ActionItem> = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_image_text, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.display_name
        Glide.with(context).load(item.imageUrl).into(holder.image)
        holder.itemView.setOnClickListener {
            AppConfig.setlocalMultipleGeoAppId(context, item.appid)
            AppConfig.setlocalMultipleGeoDisplayName(context, item.display_name)
            val intent = Intent(context, SplashActivityKt::class.java)
            // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK finishes every
            // activity in the current task, so the splash starts on an empty back stack. The two
            // AppConfig writes run first, so the chosen store is saved before the restart.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_image)
        val name: TextView = view.findViewById(R.id.item_text)
    }
}

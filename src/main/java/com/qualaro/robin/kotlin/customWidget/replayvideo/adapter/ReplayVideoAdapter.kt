/*
 * A RecyclerView adapter that turns a list of ActionItem into replay cards: setData swaps in the
 * list, onCreateViewHolder inflates item_replay_video, and onBindViewHolder fills the name, the
 * viewer count and a Glide-loaded thumbnail. Taps go out through the ClickListener as a position
 * into that same list.
 */
package com.qualaro.robin.kotlin.customWidget.replayvideo.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.qualaro.robin.R
import model.ActionItem
import org.json.JSONObject

/**
 * Cards of the replayed live videos: thumbnail, name and, when enabled, the viewer count. A tap
 * reports the card's position.
 */
class ReplayVideoAdapter(
    private val context: Context,
    private val title: JSONObject,
    private val viewAllEnabled: Boolean,
    private val showViewCount: Boolean
) : RecyclerView.Adapter<ReplayVideoAdapter.ViewHolder>() {

    interface ClickListener {
        fun onVideoClick(position: Int)
    }

    /**
     * Empty until setData is called, so getItemCount returns 0 before then.
     */
    private var videos: List<ActionItem> = ArrayList()
    private var clickListener: ClickListener? = null

    fun setClickListener(listener: ClickListener) {
        clickListener = listener
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show on the next bind.
     */
    fun setData(videos: MutableList<ActionItem>, config: JSONObject, screenWidth: Int) {
        this.videos = videos
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_replay_video, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val video = videos[position]
        // A null or empty liveVideoName falls back to the item's name.
        holder.name.text = if (video.liveVideoName.isNullOrEmpty()) video.name else video.liveVideoName
        holder.viewers.visibility = if (showViewCount && !video.viewerCount.isNullOrEmpty()) View.VISIBLE else View.GONE
        holder.viewers.text = "\uD83D\uDC41 ${video.viewerCount}"
        // The same fallback for the image: thumbnailImage, else imageUrl.
        val thumbnail = if (video.thumbnailImage.isNullOrEmpty()) video.imageUrl else video.thumbnailImage
        Glide.with(context).load(thumbnail).into(holder.thumbnail)
        // adapterPosition is read at tap time, so it follows moves made after binding; it is -1
        // (NO_POSITION) if the card has been removed.
        holder.itemView.setOnClickListener { clickListener?.onVideoClick(holder.adapterPosition) }
    }

    override fun getItemCount(): Int = videos.size

    /**
     * Finds the three views once per inflated card, so binding does no lookups.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.replay_thumbnail)
        val name: TextView = view.findViewById(R.id.replay_name)
        val viewers: TextView = view.findViewById(R.id.replay_viewers)
    }
}

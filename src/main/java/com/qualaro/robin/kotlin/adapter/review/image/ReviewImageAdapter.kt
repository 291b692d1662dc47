package com.qualaro.robin.kotlin.adapter.review.image

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.R

/**
 * The images picked for a review, then a tile to add one more (up to four). Tapping an image or
 * the tile reports the slot index and its holder, so the picked picture lands in that slot; an
 * image's remove icon reports its index.
 */
class ReviewImageAdapter(
    private val context: Context,
    private val onSlotClicked: (index: Int, holder: ViewHolder) -> Unit,
    private val onRemoveClicked: (index: Int) -> Unit
) : RecyclerView.Adapter<ReviewImageAdapter.ViewHolder>() {

    private var images: List<Bitmap> = ArrayList()
    private var imagesAdded = false

    fun setImagesAdded(added: Boolean) {
        imagesAdded = added
    }

    fun updateImages(images: List<Bitmap>) {
        this.images = ArrayList(images)
        notifyDataSetChanged()
    }

    private fun imageCount(): Int = if (imagesAdded) images.size else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_review_image, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < imageCount()) {
            holder.image.setImageBitmap(images[position])
            holder.remove.visibility = View.VISIBLE
            holder.remove.setOnClickListener { onRemoveClicked(holder.adapterPosition) }
        } else {
            holder.image.setImageResource(android.R.drawable.ic_menu_camera)
            holder.remove.visibility = View.GONE
        }
        holder.itemView.setOnClickListener { onSlotClicked(holder.adapterPosition, holder) }
    }

    override fun getItemCount(): Int = imageCount() + if (imageCount() < MAX_IMAGES) 1 else 0

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.review_image)
        val remove: ImageView = view.findViewById(R.id.review_image_remove)
    }

    companion object {
        private const val MAX_IMAGES = 4
    }
}

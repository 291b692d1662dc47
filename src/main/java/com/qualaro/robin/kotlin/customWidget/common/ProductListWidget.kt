package com.qualaro.robin.kotlin.customWidget.common

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import model.ActionItem

/**
 * A single-banner widget: each action item's image full width, as high as its aspect ratio
 * (width / height, 2 by default) asks. A tap hands the item to the listener.
 */
class ProductListWidget(context: Context, private val items: List<ActionItem>) : LinearLayout(context) {

    fun interface OnItemClickedListener {
        fun onItemClicked(actionItem: ActionItem)
    }

    private var listener: OnItemClickedListener? = null

    init {
        orientation = VERTICAL
        val width = resources.displayMetrics.widthPixels
        for (item in items) {
            val image = ImageView(context)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            image.contentDescription = item.name
            val ratio = if (item.aspectRatio > 0) item.aspectRatio else 2.0
            addView(image, LayoutParams(LayoutParams.MATCH_PARENT, (width / ratio).toInt()))
            Glide.with(context).load(item.imageUrl).into(image)
            image.setOnClickListener { listener?.onItemClicked(item) }
        }
    }

    fun setOnItemClickedListener(listener: OnItemClickedListener) {
        this.listener = listener
    }
}

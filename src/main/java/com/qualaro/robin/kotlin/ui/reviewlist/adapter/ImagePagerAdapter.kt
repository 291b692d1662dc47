/*
 * Builds each page in code as a full-size ImageView. An item with an empty src is a plain image
 * loaded from path. Any other item is a video: its thumbnail is shown, and a tap passes src as the
 * "url" extra to FullScreenVideoActivity.
 */
package com.qualaro.robin.kotlin.ui.reviewlist.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.qualaro.robin.kotlin.clienthistory.ImageItem
import com.qualaro.robin.kotlin.ui.videoview.activity.FullScreenVideoActivity

/**
 * Pages of the review media popup: an image, or a video's thumbnail that opens the video full
 * screen when tapped.
 */
class ImagePagerAdapter(
    private val mContext: Context,
    private val imageItems: ArrayList<ImageItem>,
    private val activity: Activity
) : PagerAdapter() {

    override fun getCount(): Int = imageItems.size

    /**
     * instantiateItem returns the view itself as the page key, so an identity check is enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = imageItems[position]
        val image = ImageView(mContext)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        // Only the video branch gets a click listener; image pages do nothing when tapped.
        if (item.src.isEmpty()) {
            Glide.with(mContext).load(item.path).into(image)
        } else {
            Glide.with(mContext).load(item.thumbnail).into(image)
            image.setOnClickListener {
                activity.startActivity(Intent(activity, FullScreenVideoActivity::class.java).putExtra("url", item.src))
            }
        }
        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The key object is the view that instantiateItem added, so removing it undoes that add.
        container.removeView(`object` as View)
    }
}

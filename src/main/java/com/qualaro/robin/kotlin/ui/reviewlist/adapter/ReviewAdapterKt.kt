/*
 * Binds reviews from its own list, which the screen fills through getReviewList and then notifies.
 * Each bind sets text and stars, rebuilds the media strip, and leaves vote labels and vote actions
 * to QuestionsAdapter. Taps only report to the callbacks: thumbnails pass the review's image and
 * video lists, and vote buttons pass the id, action and review.
 */
package com.qualaro.robin.kotlin.ui.reviewlist.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.clienthistory.Review2
import com.qualaro.robin.kotlin.clienthistory.ReviewMedia
import com.qualaro.robin.kotlin.views.productdetails.adapter.QuestionsAdapter
import com.qualaro.utils.StoreUiHelper

/**
 * The reviews of the product (callerID), page after page: name, stars, title, text and date,
 * thumbnails of its images and videos (a tap opens them in the media popup), and the vote counts
 * (a tap reports the vote to send for the review).
 */
class ReviewAdapterKt(
    private val context: Context,
    private val showImagePopupCallback: (List<String>?, List<ReviewMedia>?) -> Unit,
    private val voteCallback: (reviewId: String, voteAction: String, item: Review2) -> Unit,
    private val callerID: String
) : RecyclerView.Adapter<ReviewAdapterKt.ViewHolder>() {

    /**
     * Changed only from outside through getReviewList; the adapter never notifies on its own.
     */
    private val reviews: MutableList<Review2> = ArrayList()

    fun getReviewList(): MutableList<Review2> = reviews

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_review, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val review = reviews[position]
        holder.author.text = review.name
        holder.rating.rating = review.rating
        holder.title.text = review.title
        holder.message.text = review.description
        holder.date.text = review.createdAt
        bindMedia(holder.media, review)
        holder.votes.visibility = View.VISIBLE
        QuestionsAdapter.bindVotes(holder.up, holder.down, review)
        // The vote action is asked of QuestionsAdapter inside the listener, so it reflects the
        // review's state at tap time. A review with a null id reports an empty string.
        holder.up.setOnClickListener { voteCallback(review.id ?: "", QuestionsAdapter.upVoteAction(review), review) }
        holder.down.setOnClickListener { voteCallback(review.id ?: "", QuestionsAdapter.downVoteAction(review), review) }
    }

    private fun bindMedia(strip: LinearLayout, review: Review2) {
        // Holders are recycled, so the old thumbnails are cleared first; without this, the
        // previous review's images would remain and pile up.
        strip.removeAllViews()
        // Images come first, then video thumbnails, and null lists count as empty. For example, 2
        // images and 1 video give 3 views, and no media at all hides the strip.
        val thumbnails = review.images.orEmpty() + review.videos.orEmpty().map { it.thumbnail }
        strip.visibility = if (thumbnails.isEmpty()) View.GONE else View.VISIBLE
        // Each thumbnail is a 56 dp square with a 4 dp end margin, both converted to pixels here.
        val size = StoreUiHelper.dpToPx(56.0)
        for (url in thumbnails) {
            val image = ImageView(context)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            val params = LinearLayout.LayoutParams(size, size)
            params.marginEnd = StoreUiHelper.dpToPx(4.0)
            strip.addView(image, params)
            Glide.with(context).load(url).into(image)
            // Every thumbnail opens the popup with the review's whole image and video lists, not
            // only the tapped item.
            image.setOnClickListener { showImagePopupCallback(review.images, review.videos) }
        }
    }

    override fun getItemCount(): Int = reviews.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val author: TextView = view.findViewById(R.id.review_author)
        val rating: RatingBar = view.findViewById(R.id.review_rating)
        val title: TextView = view.findViewById(R.id.review_title)
        val message: TextView = view.findViewById(R.id.review_message)
        val date: TextView = view.findViewById(R.id.review_date)
        val media: LinearLayout = view.findViewById(R.id.review_media)
        val votes: View = view.findViewById(R.id.review_votes)
        val up: TextView = view.findViewById(R.id.vote_up)
        val down: TextView = view.findViewById(R.id.vote_down)
    }
}

package com.qualaro.robin.kotlin.clienthistory

/**
 * One page of a product's reviews. Posting a review or a vote answers in the same shape, with
 * message and its translation key when it was refused.
 */
data class ReviewsResponse(
    val status: String? = null,
    val message: String? = null,
    val message_translate_key: String? = "",
    val reviews: List<Review2> = ArrayList()
)

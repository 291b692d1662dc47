package com.qualaro.robin.kotlin.data.model.request

/**
 * A vote on an answer or a review: "upvote", "downvote", their "-cancel" forms, or
 * "swap-to-upvote" / "swap-to-downvote".
 */
data class VoteRequest(
    val action: String
)

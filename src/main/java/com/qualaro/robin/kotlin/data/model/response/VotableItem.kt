package com.qualaro.robin.kotlin.data.model.response

/**
 * Vote state of an answer or a review, changed in place when the shopper's vote is accepted.
 */
open class VotableItem {
    var upVoted: Boolean = false
    var downVoted: Boolean = false
    var votesUp: Int? = 0
    var votesDown: Int? = 0
}

package com.qualaro.robin.kotlin.clienthistory

/**
 * One page of the review media popup: an image path, or a video src with its thumbnail.
 */
data class ImageItem(
    val src: String,
    val path: String,
    val thumbnail: String
)

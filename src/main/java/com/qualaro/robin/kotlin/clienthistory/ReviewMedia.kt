package com.qualaro.robin.kotlin.clienthistory

/**
 * A review video: its file and a thumbnail image.
 */
data class ReviewMedia(
    val src: String = "",
    val thumbnail: String = ""
)

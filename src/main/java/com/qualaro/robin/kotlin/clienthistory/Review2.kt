package com.qualaro.robin.kotlin.clienthistory

import com.qualaro.robin.kotlin.data.model.response.VotableItem

/**
 * A product review with its images and videos; its votes are those of VotableItem.
 */
class Review2(
    val id: String? = null,
    val name: String? = null,
    val title: String? = null,
    val description: String? = null,
    val rating: Float = 0f,
    val createdAt: String? = null,
    val images: List<String>? = null,
    val videos: List<ReviewMedia>? = null
) : VotableItem()

package com.qualaro.robin.kotlin.core.model.requests

/**
 * A product review (POST /api/v1/reviews). rating is the text of the rating view, and images
 * holds base64 data URLs joined with '#', or "" when no image was picked.
 */
data class ProductReviewRequest(
    val appId: String,
    val name: String,
    val email: String,
    val productId: String,
    val rating: String,
    val title: String,
    val description: String,
    val productName: String,
    val images: String
)

package com.qualaro.robin.kotlin.core.model.requests

/**
 * A shopper's question about a product (POST /api/v4/questions).
 */
data class PostQuestionRequest(
    val question: String,
    val email: String,
    val name: String,
    val appId: String,
    val productId: String
)

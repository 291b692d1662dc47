package com.qualaro.robin.kotlin.core.model.clienthistory

import com.qualaro.robin.kotlin.clienthistory.Review2

/**
 * A single review looked up by its id.
 */
data class ReviewDetailResponse(
    val status: String? = null,
    val review: Review2? = null
)

package com.qualaro.robin.kotlin.data.model.request

/**
 * The review screen's name for the review body that ProductReviewApi posts.
 */
typealias ReviewRequest = com.qualaro.robin.kotlin.core.model.requests.ProductReviewRequest

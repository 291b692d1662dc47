package com.qualaro.robin.kotlin.data.model.response

/**
 * The review screen's name for the answer to a posted review (status, message,
 * message_translate_key).
 */
typealias ReviewApiResponse = com.qualaro.robin.kotlin.clienthistory.ReviewsResponse

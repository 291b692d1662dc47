package com.qualaro.robin.kotlin.data.model.response

/**
 * A product's questions; a vote is answered in the same shape.
 */
data class QuestionsResponse(
    val status: String? = null,
    val data: List<QuestionsData> = ArrayList()
)

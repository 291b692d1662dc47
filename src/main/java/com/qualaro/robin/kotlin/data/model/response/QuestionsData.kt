package com.qualaro.robin.kotlin.data.model.response

/**
 * A question about a product with its answer; votes go to the answer (answerId).
 */
class QuestionsData(
    val id: Int = 0,
    val question: String? = null,
    val name: String? = null,
    val answer: String? = null,
    val answerId: Int = 0,
    val createdAt: String? = null
) : VotableItem()

package com.qualaro.robin.kotlin.data.model.request

/**
 * The product page's name for the question body that ProductDetailApi posts.
 */
typealias AskQuestionRequest = com.qualaro.robin.kotlin.core.model.requests.PostQuestionRequest

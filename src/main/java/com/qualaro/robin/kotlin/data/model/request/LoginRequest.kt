package com.qualaro.robin.kotlin.data.model.request

/**
 * The splash screen's name for the e-mail and password login body.
 */
typealias LoginRequest = com.qualaro.robin.kotlin.core.model.requests.QualaroLoginRequest

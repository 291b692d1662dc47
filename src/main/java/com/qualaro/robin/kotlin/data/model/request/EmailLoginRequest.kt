package com.qualaro.robin.kotlin.data.model.request

/**
 * The login screen's name for the e-mail and password login body.
 */
typealias EmailLoginRequest = com.qualaro.robin.kotlin.core.model.requests.QualaroLoginRequest

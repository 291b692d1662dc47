package com.qualaro.robin.kotlin.core.model.requests

/**
 * Body of the e-mail and password login (POST /api/v1/login). The login screen builds it as
 * EmailLoginRequest and the splash auto-login as LoginRequest.
 */
data class QualaroLoginRequest(
    val email: String,
    val password: String,
    val appId: String
)

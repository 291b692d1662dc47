package com.qualaro.robin.kotlin.core.model.requests

/**
 * Body of the social sign-up (POST /api/v4/login/fb). The server answers with the store password
 * of the account in "data".
 */
data class SocialLoginRequest(
    val firstName: String,
    val lastName: String,
    val email: String
)

/*
 * Body of LoginViewModel2.verifyEmail, like VerifyEmailOtpRequest but with no code.
 */
package com.qualaro.robin.kotlin.core.model.api.request

data class VerifyEmailRequest(
    val appId: String,
    val action: String,
    val phoneNumber: String,
    val email: String
)

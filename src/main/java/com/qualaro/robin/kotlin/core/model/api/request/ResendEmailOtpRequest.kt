/*
 * Body that LoginViewModel2.resendEmailOtp sends to ask for a new e-mail code.
 */
package com.qualaro.robin.kotlin.core.model.api.request

data class ResendEmailOtpRequest(
    val appId: String,
    val action: String,
    val email: String
)

package com.qualaro.robin.kotlin.core.model.api.request

/**
 * Starts a phone login (action "phone_number_login") or asks for a new code ("resend_otp").
 */
data class ResendPhoneOtpRequest(
    val appId: String,
    val action: String,
    val phoneNumber: String
)

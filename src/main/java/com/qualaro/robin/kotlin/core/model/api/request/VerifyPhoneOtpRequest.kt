/*
 * Body of LoginViewModel2.verifyPhoneOtp, pairing the phone number with its code.
 */
package com.qualaro.robin.kotlin.core.model.api.request

data class VerifyPhoneOtpRequest(
    val appId: String,
    val action: String,
    val phoneNumber: String,
    val otp: String
)

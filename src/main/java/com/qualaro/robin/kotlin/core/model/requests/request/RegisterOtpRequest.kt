package com.qualaro.robin.kotlin.core.model.requests.request

/**
 * The OTP sign-up body is the register screen's RegisterRequest with action "register".
 */
typealias RegisterOtpRequest = com.qualaro.robin.kotlin.data.model.request.RegisterRequest

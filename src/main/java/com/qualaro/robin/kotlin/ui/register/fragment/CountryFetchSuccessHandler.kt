/*
 * Ignores the OtpResponse it receives; the register fragment passes it as the OTP send callback.
 */
package com.qualaro.robin.kotlin.ui.register.fragment

import com.qualaro.robin.kotlin.mvvm.model.response.otp.OtpResponse

internal object CountryFetchSuccessHandler : (OtpResponse) -> Unit {
    override fun invoke(it: OtpResponse) {
        // This is fine do nothing
    }
}

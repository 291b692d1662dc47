package com.qualaro.robin.kotlin.data.viewmodel

import androidx.lifecycle.ViewModel
import com.qualaro.robin.kotlin.core.model.api.request.ResendPhoneOtpRequest
import com.qualaro.robin.kotlin.data.network.OTPLoginApi
import com.qualaro.robin.kotlin.mvvm.model.response.otp.OtpResponse

/**
 * Starts a login with a phone number: the server sends the code and names the next step.
 */
class PhoneLoginViewModel(private val api: OTPLoginApi) : ViewModel() {

    fun sendPhoneOtp(body: ResendPhoneOtpRequest, onSuccess: (OtpResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.loginWithPhoneNumberAsync(body) }, onSuccess, onError)
}

/*
 * Each method wraps one OTPLoginApi call in callApi and passes the screen's success and error
 * callbacks through unchanged. The view model keeps no state of its own, so the screen chooses
 * which step to call and in what order from each OtpResponse.
 */
package com.qualaro.robin.kotlin.core.viewmodel

import androidx.lifecycle.ViewModel
import com.qualaro.robin.kotlin.core.model.api.request.ResendEmailOtpRequest
import com.qualaro.robin.kotlin.core.model.api.request.ResendPhoneOtpRequest
import com.qualaro.robin.kotlin.core.model.api.request.VerifyEmailOtpRequest
import com.qualaro.robin.kotlin.core.model.api.request.VerifyEmailRequest
import com.qualaro.robin.kotlin.core.model.api.request.VerifyPhoneOtpRequest
import com.qualaro.robin.kotlin.data.model.request.RegisterRequest
import com.qualaro.robin.kotlin.data.network.OTPLoginApi
import com.qualaro.robin.kotlin.data.viewmodel.callApi
import com.qualaro.robin.kotlin.mvvm.model.response.otp.OtpResponse

/**
 * The OTP login steps. Every answer names the next step in its action.
 */
class LoginViewModel2(private val api: OTPLoginApi) : ViewModel() {

    /**
     * The first code comes from posting the RegisterRequest to registerAsync.
     */
    fun sendOtp(body: RegisterRequest, onSuccess: (OtpResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.registerAsync(body) }, onSuccess, onError)

    /**
     * Goes to the phone login endpoint, and the body's action decides what it does.
     */
    fun resendPhoneOtp(body: ResendPhoneOtpRequest, onSuccess: (OtpResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.loginWithPhoneNumberAsync(body) }, onSuccess, onError)

    /**
     * Sends the phone number with the code the customer typed.
     */
    fun verifyPhoneOtp(body: VerifyPhoneOtpRequest, onSuccess: (OtpResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.verifyOTPAsync(body) }, onSuccess, onError)

    /**
     * Unlike verifyEmailOtp, its body carries no code.
     */
    fun verifyEmail(body: VerifyEmailRequest, onSuccess: (OtpResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.loginWithEmailAsync(body) }, onSuccess, onError)

    /**
     * Sends the e-mail code together with the phone number and e-mail.
     */
    fun verifyEmailOtp(body: VerifyEmailOtpRequest, onSuccess: (OtpResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.verifyEmailOTPAsync(body) }, onSuccess, onError)

    /**
     * Asks for a new e-mail code.
     */
    fun resendEmailOtp(body: ResendEmailOtpRequest, onSuccess: (OtpResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.resendEmailOTPAsync(body) }, onSuccess, onError)
}

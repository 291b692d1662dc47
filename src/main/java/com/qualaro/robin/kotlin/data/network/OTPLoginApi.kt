/*
 * Declares six Retrofit POSTs that all hit the same login path and differ only in the request body
 * type. Because the path is shared, the server can only tell the steps apart by the body it
 * receives. Every reply is parsed into an OtpResponse.
 */
package com.qualaro.robin.kotlin.data.network

import com.qualaro.robin.kotlin.mvvm.model.response.otp.OtpResponse
import com.qualaro.robin.kotlin.core.model.requests.request.RegisterOtpRequest
import com.qualaro.robin.kotlin.core.model.api.request.ResendEmailOtpRequest
import com.qualaro.robin.kotlin.core.model.api.request.ResendPhoneOtpRequest
import com.qualaro.robin.kotlin.core.model.api.request.VerifyEmailOtpRequest
import com.qualaro.robin.kotlin.core.model.api.request.VerifyEmailRequest
import com.qualaro.robin.kotlin.core.model.api.request.VerifyPhoneOtpRequest
import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.POST

interface OTPLoginApi {

    /**
     * Verifying a phone OTP and loginWithPhoneNumberAsync both use this path but send different
     * body types.
     */
    @POST("/api/v1/login")
    fun verifyOTPAsync(@Body body: VerifyPhoneOtpRequest): Deferred<OtpResponse>

    @POST("/api/v1/login")
    fun resendEmailOTPAsync(@Body body: ResendEmailOtpRequest): Deferred<OtpResponse>

    @POST("/api/v1/login")
    fun loginWithEmailAsync(@Body body: VerifyEmailRequest): Deferred<OtpResponse>

    @POST("/api/v1/login")
    fun verifyEmailOTPAsync(@Body body: VerifyEmailOtpRequest): Deferred<OtpResponse>

    @POST("/api/v1/login")
    fun loginWithPhoneNumberAsync(@Body body: ResendPhoneOtpRequest): Deferred<OtpResponse>

    @POST("/api/v1/login")
    fun registerAsync(@Body body: RegisterOtpRequest): Deferred<OtpResponse>
}

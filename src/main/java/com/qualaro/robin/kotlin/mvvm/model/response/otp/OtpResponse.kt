package com.qualaro.robin.kotlin.mvvm.model.response.otp

import com.google.gson.annotations.SerializedName
import com.qualaro.robin.kotlin.data.remote.clienthistory.response.ResponseMessage

/**
 * Answer to every OTP login step. action names the next step ("verify_phone_otp", "verify_email",
 * "verify_email_otp", "register", "home" or "multipass"); "home" brings the store credentials and
 * "multipass" a multipass token. resendTime is in seconds, as text.
 */
data class OtpResponse(
    val status: String? = null,
    val action: String? = null,
    val resendTime: String? = null,
    val email: String? = null,
    val password: String? = null,
    val multiPassToken: String? = null,
    override val message: String = "",
    @SerializedName("message_translate_key")
    override val messageTranslationKey: String = ""
) : ResponseMessage

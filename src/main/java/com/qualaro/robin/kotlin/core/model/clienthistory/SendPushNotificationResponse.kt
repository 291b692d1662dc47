package com.qualaro.robin.kotlin.core.model.clienthistory

/**
 * Answer to a merchant's push notification; status is "success" once it was sent.
 */
data class SendPushNotificationResponse(
    val status: String? = null,
    val message: String? = null
)

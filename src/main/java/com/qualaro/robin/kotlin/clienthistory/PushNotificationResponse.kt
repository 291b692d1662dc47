package com.qualaro.robin.kotlin.clienthistory

/**
 * One page of the push notifications the merchant has sent, with how they did.
 */
data class PushNotificationResponse(
    val notifications: List<PushNotification> = ArrayList()
) {
    data class PushNotification(
        val title: String? = null,
        val message: String? = null,
        val sentAt: String? = null,
        val sentCount: Int = 0,
        val openCount: Int = 0
    )
}

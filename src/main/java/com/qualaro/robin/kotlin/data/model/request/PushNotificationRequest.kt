package com.qualaro.robin.kotlin.data.model.request

/**
 * A push notification the merchant sends to the store's customers (POST
 * /api/v4/sendPushNotification). actionType says what extra holds ("url").
 */
data class PushNotificationRequest(
    val message: String,
    val title: String,
    val toggleOne: Boolean,
    val toggleTwo: Boolean,
    val image: String,
    val actionType: String,
    val extra: String,
    val appId: String,
    val accentColor: String?
)

package com.qualaro.robin.kotlin.clienthistory

/**
 * The push screen's name for the answer of ClientApi.sendPushNotificationAsync.
 */
typealias PushNotificationResponse2 = com.qualaro.robin.kotlin.core.model.clienthistory.SendPushNotificationResponse

/*
 * Sends a push token and its provider, tied to the device id did.
 */
package com.qualaro.robin.kotlin.data.api.request.growlytics.pushtoken

data class PushTokenEvent(
    val did: String,
    val timestamp: Int,
    val pushToken: String,
    val tokenProvider: String
)

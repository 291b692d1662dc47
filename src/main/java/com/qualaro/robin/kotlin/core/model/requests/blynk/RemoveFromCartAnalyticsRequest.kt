package com.qualaro.robin.kotlin.core.model.requests.blynk

/**
 * A product taken out of the cart, posted to the Blynk analytics URL.
 */
data class RemoveFromCartAnalyticsRequest(
    val appId: String,
    val productId: String,
    val quantity: Int,
    val customerId: String
)

package com.qualaro.robin.kotlin.core.model.requests.blynk

/**
 * A checkout started, with its id and total, posted to the Blynk analytics URL.
 */
data class CheckoutAnalyticsRequest(
    val appId: String,
    val checkoutId: String,
    val totalPrice: String,
    val customerId: String
)

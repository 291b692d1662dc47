package com.qualaro.robin.kotlin.core.model.requests.blynk

/**
 * A completed payment for an order, posted to the Blynk analytics URL.
 */
data class MakePaymentAnalyticsRequest(
    val appId: String,
    val orderId: String,
    val totalPrice: String,
    val customerId: String
)

package com.qualaro.robin.kotlin.core.model.requests.blynk

/**
 * A storefront event posted to the store's Blynk analytics URL.
 */
data class BlynkAnalyticsRequest(
    val appId: String,
    val event: String,
    val productId: String,
    val customerId: String
)

package com.qualaro.robin.kotlin.data.api.request.growlytics.identify

/**
 * Ties the Growlytics device to a signed-in Shopify customer.
 */
data class IdentifyEvent(
    val customerId: String?,
    val did: String?,
    val properties: List<IdentifyProperty>,
    val timestamp: Int
)

package com.qualaro.robin.kotlin.core.model.clienthistory.DeliveryOptions

import com.google.gson.JsonElement

/**
 * The store's delivery options for one delivery method; data is kept as sent.
 */
data class DeliveryOptionsResponse(
    val status: String? = null,
    val data: JsonElement? = null
)

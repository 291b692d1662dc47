package com.qualaro.robin.kotlin.core.model.clienthistory.LiveVideo

import com.google.gson.JsonElement

/**
 * The store's current live video, as sent.
 */
data class LiveVideoData(
    val status: String? = null,
    val data: JsonElement? = null
)

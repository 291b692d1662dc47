package com.qualaro.robin.kotlin.core.model.clienthistory.ReplayLive

import com.google.gson.JsonElement

/**
 * One page of recorded live videos of a category, as sent.
 */
data class ReplayCollectionResponse(
    val status: String? = null,
    val data: JsonElement? = null
)

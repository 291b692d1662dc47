package com.qualaro.robin.kotlin.core.model.clienthistory.ReplayLive

import com.google.gson.JsonElement

/**
 * One recorded live video, as sent.
 */
data class ReplayLiveVideoResponse(
    val status: String? = null,
    val data: JsonElement? = null
)

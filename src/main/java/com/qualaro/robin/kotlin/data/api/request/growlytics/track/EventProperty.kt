package com.qualaro.robin.kotlin.data.api.request.growlytics.track

/**
 * An event property with the Growlytics type name of its value.
 */
data class EventProperty(
    val name: String,
    val type: String?,
    val value: Any?
)

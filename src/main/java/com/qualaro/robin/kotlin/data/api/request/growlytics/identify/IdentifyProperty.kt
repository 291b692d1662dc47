package com.qualaro.robin.kotlin.data.api.request.growlytics.identify

/**
 * A customer property with the Growlytics type name of its value.
 */
data class IdentifyProperty(
    val name: String,
    val type: String?,
    val value: Any?
)

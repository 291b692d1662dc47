/*
 * A named Growlytics event for device did, with typed properties and a timestamp.
 */
package com.qualaro.robin.kotlin.data.api.request.growlytics.track

data class TrackingEvent(
    val did: String,
    val properties: List<EventProperty>,
    val event: String,
    val timestamp: Int
)

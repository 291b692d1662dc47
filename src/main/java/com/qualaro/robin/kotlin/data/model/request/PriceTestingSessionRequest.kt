package com.qualaro.robin.kotlin.data.model.request

/**
 * Renews a Leaflet session for the named device.
 */
data class PriceTestingSessionRequest(
    val deviceName: String
)

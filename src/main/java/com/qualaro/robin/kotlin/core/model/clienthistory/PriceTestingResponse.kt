package com.qualaro.robin.kotlin.core.model.clienthistory

/**
 * A Leaflet price-testing session. deviceId comes back as a number or a string.
 */
data class PriceTestingResponse(
    val sessionToken: String = "",
    val deviceId: Any? = null
)

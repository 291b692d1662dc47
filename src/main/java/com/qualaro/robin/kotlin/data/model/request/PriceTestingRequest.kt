package com.qualaro.robin.kotlin.data.model.request

/**
 * Registers this device for Leaflet price testing (POST /api/v4/priceTesting).
 */
data class PriceTestingRequest(
    val companyId: String,
    val deviceType: String,
    val companyId2: String,
    val deviceId: String,
    val deviceName: String,
    val deviceVersion: String,
    val companyId3: String
)

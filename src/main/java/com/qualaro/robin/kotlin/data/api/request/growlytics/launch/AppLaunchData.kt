package com.qualaro.robin.kotlin.data.api.request.growlytics.launch

/**
 * The device and referrer details sent with an app launch.
 */
data class AppLaunchData(
    val type: Any?,
    val version: String,
    val platform: Any?,
    val deviceOs: String,
    val deviceType: String,
    val defaultAddToCart: String,
    val isAnonymous: Boolean,
    val defaultLanguage: Any?,
    val deviceCountry: String,
    val deviceLatitude: String,
    val deviceLongitude: String,
    val deviceDPI: Any?,
    val utm: String?,
    val params: UtmParams
)

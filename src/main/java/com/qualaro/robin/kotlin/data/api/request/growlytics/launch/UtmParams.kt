/*
 * The UTM campaign, medium and source sent with AppLaunchData; each may be null.
 */
package com.qualaro.robin.kotlin.data.api.request.growlytics.launch

data class UtmParams(
    val utm_campaign: String?,
    val utm_medium: String?,
    val utm_source: String?
)

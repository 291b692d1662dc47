/*
 * Wraps AppLaunchData with an Int timestamp for the app launch request.
 */
package com.qualaro.robin.kotlin.data.api.request.growlytics.launch

data class AppLaunchPayload(
    val data: AppLaunchData,
    val timestamp: Int
)

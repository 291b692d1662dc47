package com.qualaro.robin.kotlin.data.api.response.growlytics.launch

/**
 * Answer to an app launch: the device id (did) and session id (sid) to send with later events.
 */
data class ApiResponse(
    val success: Boolean? = null,
    val data: Data? = null
) {
    data class Data(
        val did: String? = null,
        val sid: String? = null
    )
}

package com.qualaro.robin.kotlin.core.model.clienthistory

import com.qualaro.robin.kotlin.clienthistory.AppInfo

/**
 * Apps found by an app info look-up: by store name, one app by its id, or none.
 */
data class AppInfoResponse(
    val status: String? = null,
    val data: List<AppInfo> = ArrayList()
)

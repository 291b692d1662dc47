package com.qualaro.robin.kotlin.core.model.clienthistory

import com.qualaro.robin.kotlin.data.model.response.NotificationItem

/**
 * The notifications sent to the store's customers, newest first.
 */
data class NotificationResponse(
    val status: String? = null,
    val data: List<NotificationItem> = ArrayList()
)

package com.qualaro.robin.kotlin.data.model.response

/**
 * A notification sent to the store's customers. type and value say what a tap opens, as in the
 * push payload (for example type "collection" with the collection's handle).
 */
data class NotificationItem(
    val title: String? = null,
    val message: String? = null,
    val image: String? = null,
    val type: String? = null,
    val value: String? = null,
    val date: String? = null
)

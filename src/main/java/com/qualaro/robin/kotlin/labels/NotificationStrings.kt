package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the notifications page.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object NotificationStrings {
    val emptyNotificationsDescription = "empty_notifications_description"
    val emptyNotificationsMessage = "empty_notifications_message"
    val title = "title_activity_notifications"
}

package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the store status popups shown by the splash screen.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object AppLabels {
    fun getLaunchingSoonMessage() = "str_app_launching_soon"
    fun getMaintenanceMessage() = "maintanence_message"
    fun getStoreInactiveMessage() = "store_inactive_message"
    fun getPopupTitle() = "popup_title_message"
}

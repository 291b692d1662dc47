package com.qualaro.robin.kotlin.labels

/**
 * Translation key of the address book title.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object AddressToolbar {
    fun title() = "title_activity_my_address"
}

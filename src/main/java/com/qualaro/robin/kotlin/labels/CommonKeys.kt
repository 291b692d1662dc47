package com.qualaro.robin.kotlin.labels

/**
 * Translation keys shared by several pages.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object CommonKeys {
    fun cancelButtonTitleKey() = "cancel_button_title"
}

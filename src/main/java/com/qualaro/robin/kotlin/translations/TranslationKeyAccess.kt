package com.qualaro.robin.kotlin.translations

/**
 * Translation key of the web checkout page title.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object TranslationKeyAccess {
    val checkoutTitleKey = "checkout_button_title"
}

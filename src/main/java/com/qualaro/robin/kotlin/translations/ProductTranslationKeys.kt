package com.qualaro.robin.kotlin.translations

/**
 * Translation keys of the product page buy button and review check.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object ProductTranslationKeys {
    val accessDeniedKey = "access_denied"
    val outOfStockKey = "out_of_stock_text"
    val reviewWarningKey = "judgeme_warning_message"
}

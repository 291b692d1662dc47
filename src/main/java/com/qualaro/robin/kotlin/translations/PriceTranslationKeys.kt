package com.qualaro.robin.kotlin.translations

/**
 * Translation key of the contact-for-price label.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object PriceTranslationKeys {
    val contactForPriceKey = "contact_for_price"
}

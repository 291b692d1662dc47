package com.qualaro.robin.kotlin.labels

/**
 * Secondary translation keys of the contact page, and the view-in-cart button key.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object FallbackContactConfig {
    fun contactTitle() = "contact_page_fallback_title"
    fun labelKey() = "contact_page_fallback_description"
    fun viewInCartButtonKey() = "view_in_cart_button_title"
}

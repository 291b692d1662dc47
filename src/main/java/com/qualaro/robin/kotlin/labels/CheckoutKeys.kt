package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the web checkout page.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object CheckoutKeys {
    fun downloadDescriptionKey() = "str_checkout_download_button_description"
    fun exitMessageKey() = "str_checkout_exit_msg"
    fun exitTitleKey() = "str_checkout_exit_title"
}

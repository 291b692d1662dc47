package com.qualaro.robin.kotlin.translation

/**
 * Translation keys of form fields.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object FormKeys {
    const val PHONE_NUMBER_HINT = "phonenumber_hint"
}

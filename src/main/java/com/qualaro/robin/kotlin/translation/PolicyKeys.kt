package com.qualaro.robin.kotlin.translation

/**
 * Translation keys of the store policies.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object PolicyKeys {
    const val PRIVACY_POLICY = "str_privacy_policy"
}

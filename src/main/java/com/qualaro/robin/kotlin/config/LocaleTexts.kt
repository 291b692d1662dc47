package com.qualaro.robin.kotlin.config

/**
 * Translation key of the sign-in page title.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object LocaleTexts {
    fun getLoginTitle() = "title_activity_login"
}

package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of sign-in errors and of the sign-in and registration links.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object ErrorLabels {
    fun invalidCredentials() = "invalid_credentials_message"
    fun loginLimitExceeded() = "login_limit_exceeded_msg"
    fun loginText() = "register_page_login_text"
    fun registerLabel() = "title_activity_register"
}

package com.qualaro.robin.kotlin.translation

/**
 * Translation keys of the sign-in page.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object LoginKeys {
    const val AGREE_PRIVACY_POLICY = "str_agree_with_our_privacy_policy"
    const val FB_NOT_AVAILABLE = "str_fb_not_available"
    const val HAVING_TROUBLE = "having_trouble_text"
    const val INVALID_CREDENTIALS = "invalid_credentials_message"
    const val LOGIN_BUTTON = "login_button_title"
    const val LOGIN_LIMIT_EXCEEDED = "login_limit_exceeded_msg"
    const val LOGIN_PAGE_LABEL_REGISTER_HINT = "login_page_label_register_hint"
    const val LOGIN_WITH_FACEBOOK = "label_login_with_fb"
    const val REGISTER = "register_text"
    const val RESET_PASSWORD = "reset_password_text"
}

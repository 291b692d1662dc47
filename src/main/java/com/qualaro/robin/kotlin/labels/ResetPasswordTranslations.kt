package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the reset password page.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object ResetPasswordTranslations {
    val resetPasswordButtonTitle = "title_reset_password"
    val resetPasswordLinkText = "reset_psswd_link_text"
    val resetPasswordMessage = "reset_password_message"
}

package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the login and registration pages.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object AppSettings {
    fun alreadyHaveAccount() = "already_account"
    fun enterAllFields() = "enter_all_fields_text"
    fun invalidEmail() = "invalid_email_message"
    fun loginTitle() = "title_activity_login"
    fun proceedText() = "proceed_text"
    fun registerButtonText() = "register_button_title"
    fun registerTitle() = "title_activity_register"
    fun registrationSuccess() = "str_registration_success"
}

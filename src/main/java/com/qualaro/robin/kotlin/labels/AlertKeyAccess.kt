package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the registration form hints and alerts, and of the cart bar.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object AlertKeyAccess {
    fun emailHint() = "email_hint"
    fun enterCountry() = "enter_country_message"
    fun enterEmail() = "enter_your_email_message"
    fun enterFirstName() = "enter_your_first_name_message"
    fun enterLastName() = "enter_your_last_name_message"
    fun enterPassword() = "enter_your_password_message"
    fun enterPhone() = "enter_phone_message"
    fun firstNameHint() = "firstname_hint"
    fun itemTextKey() = "item_text"
    fun lastNameHint() = "lastname_hint"
    fun passwordHint() = "password_hint"
    fun viewCartKey() = "str_live_video_view_cart"
}

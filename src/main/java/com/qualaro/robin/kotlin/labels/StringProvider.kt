package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the address form, the sign-in page and the password lock screen.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object StringProvider {
    val address1Hint = "address1_hint"
    val address2Hint = "address2_hint"
    val allFieldsEmptyMessage = "address_all_fields_empty"
    val cityHint = "city_hint"
    val countryHint = "country_hint"
    val firstNameHint = "firstname_hint"
    val lastNameHint = "lastname_hint"
    val newAddressTitle = "title_activity_new_address"
    val saveAddressButtonTitle = "save_address_button_title"
    val stateHint = "state_hint"
    val zipcodeHint = "zipcode_hint"
    val phoneNumberHint = "phonenumber_hint"
    const val INVALID_EMAIL = "invalid_email_message"
    const val LOGIN_TITLE = "title_activity_login"
    fun getErrorStrings() = "str_invalid_password"
    fun getPasswordStrings() = "lock_screen_password"
    fun getScreenStrings() = "title_lock_screen"
}

package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the sign-in, OTP and back-in-stock texts.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object LabelProvider {
    const val CONTINUE_BUTTON = "continue_button_title"
    const val EMAIL = "email_text"
    const val ENTER_PHONE = "enter_phone_message"
    const val LOGIN_ALERT_MESSAGE = "login_page_alert_message"
    const val PHONE = "phone"
    val descriptionTitle = "product_description_title"
    val emailMeButtonLabel = "email_me_button_title"
    val outOfStockEmailLabel = "out_stock_email_text"
    val outOfStockLabel = "out_stock_text"
    fun confirmYourEmail() = "confirm_your_email"
    fun confirmYourNumber() = "confirm_your_number"
    fun enterSixDigitCode() = "enter_the_6_digit_code"
    fun resendCode() = "resend_code"
    fun resendCodeTimer() = "resend_code_timer"
    fun submit() = "str_bottomsheet_submit"
}

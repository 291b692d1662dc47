package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of alerts, toasts and cart buttons.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object AlertKeys {
    fun okButtonKey() = "ok_button_title"
    fun cancelButtonKey() = "alert_negtive_cancel"
    fun cartLimitRestrictedKey() = "toast_cart_quantity_limit_restricted"
    const val EMAIL_HINT = "email_hint"
    const val ENTER_EMAIL = "enter_your_email_message"
    const val HAVING_ALERT_SUBMIT = "str_having_alert_submit"
    fun cartProductAddedKey() = "toast_cart_product_added"
    fun cartProductRemovedKey() = "toast_cart_product_removed"
    fun cartQuantityMessageKey() = "toast_cart_quantity_message"
    fun quantityLimitReachedKey() = "toast_product_quantity_limit_reached"
    fun contactForPriceKey() = "contact_for_price"
    const val CHECKOUT_AS_GUEST = "checkout_as_guest_txt"
    const val ENTER_PASSWORD = "enter_your_password_message"
    const val PASSWORD_HINT = "password_hint"
    fun addToCartKey() = "add_to_cart"
    fun chooseOptionsKey() = "choose_options"
    fun inCartKey() = "in_cart"
    fun outOfStockKey() = "out_of_stock_text"
    fun removeCartKey() = "remove_cart"
    fun updateCartKey() = "upate_cart"
    fun quantityLabel() = "quantity_label"
    fun alertPositiveOkKey() = "alert_positive_ok"
    val buttonTranslations = "done_text"
    fun cancelKey() = "cancel_text"
    fun doneKey() = "done_button_title"
    fun fillRequiredFieldKey() = "generic_alert_fill_required_field"
    fun guestCheckoutTitleKey() = "title_guest_checkout"
    fun thanksForReviewKey() = "thanks_for_review"
    fun popupTitleKey() = "popup_title_message"
}

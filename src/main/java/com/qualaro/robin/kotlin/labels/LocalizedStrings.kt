/*
 * Holds the order summary page's translation keys, one fixed string per member, so each call
 * returns the same literal.
 */
package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the order summary page.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object LocalizedStrings {
    fun applyButtonTitle() = "apply_button_title"
    fun autoCouponMessage() = "autocoupon_success_message"
    fun autoDiscountText() = "auto_discount_text"
    /**
     * Same key as CartLabels.cartTotalLabel, so the cart and the order summary share one
     * translation; changing either string splits them.
     */
    fun cartTotalText() = "cart_total_text"
    fun changeText() = "change_text"
    fun chooseValidZipcodeMessage() = "order_summary_page_alert_choose_valid_zipcode"
    fun couponApplyingLoadingText() = "coupon_applying_loading_text"
    fun couponDiscountText() = "coupon_discount_text"
    fun couponRemoveSuccessMessage() = "coupon_remove_success_message"
    fun couponRemovingLoadingText() = "coupon_removing_loading_text"
    fun couponSuccessMessage() = "coupon_success_message"
    fun deliveryAddressText() = "delivery_address_text"
    fun enterCouponCodeHint() = "enter_couponcode_hint"
    fun estimatedTaxInclusiveText() = "estimated_tax_inclusive_text"
    fun estimatedTaxText() = "estimated_tax_text"
    /**
     * Same key as CartLabels.finalPayableLabel, shared with the cart page in the same way.
     */
    fun finalPayableText() = "final_payable_text"
    fun genericCreateOrderErrorMessage() = "generic_create_order_error_message"
    fun initiateCheckoutDetailsText() = "initiate_checkoutdetails_text"
    fun invalidCouponMessage() = "invalid_coupon_message"
    fun invalidCouponRemoveMessage() = "invalid_coupon_remove_message"
    fun invalidShippingAddressMessage() = "ordersummary_page_alert_msg_invalid_shipping_address"
    fun itemsInCartLabel() = "items_in_cart_label"
    fun makePaymentText() = "make_payment_text"
    fun orderSummaryTitle() = "title_activity_order_summary"
    fun paymentMethodTitle() = "payment_method_title"
    fun pickupAddressText() = "pickup_address_text"
    fun priceBreakupText() = "price_breakup_text"
    fun removeButtonTitle() = "remove_button_title"
    fun shippingAddressText() = "shipping_address_text"
    fun shippingChargesLabel() = "shipping_charges_label"
    fun shippingCostText() = "shipping_cost_text"
    /**
     * A property rather than a function, read without parentheses; the key is also used by
     * AppLabels.getPopupTitle and AlertKeys.popupTitleKey.
     */
    val popupTitle = "popup_title_message"
}

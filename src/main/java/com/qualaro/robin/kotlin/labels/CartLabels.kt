package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the cart page.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object CartLabels {
    fun emptyCartActionKey() = "empty_cart_action_text"
    fun boxProductFreeKey() = "box_logic_product_free_text"
    val cartChangesTitleKey = "str_cart_changes"
    val soldOutProductMessageKey = "str_sold_out_product_message"
    val soldOutTitleKey = "str_live_video_soldout"
    fun quantityLimitReachedKey() = "toast_product_quantity_limit_reached"
    fun removeItemKey() = "cart_page_remove_item"
    fun zapietConditionalDeliveryKey() = "cart_page_zapiet_label_conditional_delivery"
    fun zapietConditionalPickupKey() = "cart_page_zapiet_label_conditional_pickup"
    fun zapietConditionalShippingKey() = "cart_page_zapiet_label_conditional_shipping"
    fun cartDiscountsLabel() = "cart_discounts_text"
    fun cartTotalLabel() = "cart_total_text"
    fun finalPayableLabel() = "final_payable_text"
}

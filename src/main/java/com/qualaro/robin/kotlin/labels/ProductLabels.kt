package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the product page.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object ProductLabels {
    val addCartSuccessMessage = "addcart_success_message"
    val completeSubscriptionLabel = "complete_subscription_label"
    val htmlPageTitle = "html_page_title"
    val plusMinusAddToCart = "str_plus_minus_add_to_cart"
    val preOrderLabel = "pre_order_label"
    fun sizeChartLabel() = "size_chart_label"
    fun deliveryInLabel() = "delivery_in"
    fun optionsLabel() = "options_label"
    fun discountTitleLabel() = "discount_text_title"
    fun viewFullDescriptionLabel() = "view_full_description"
}

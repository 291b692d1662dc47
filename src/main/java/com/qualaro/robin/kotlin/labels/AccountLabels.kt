package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the orders and rewards pages.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object AccountLabels {
    val myOrdersTitle = "title_activity_my_orders"
    val emptyOrdersDescription = "empty_orders_description"
    val emptyOrdersTitle = "empty_orders_title"
    fun myRewardsTitle() = "my_rewards_title_text"
}

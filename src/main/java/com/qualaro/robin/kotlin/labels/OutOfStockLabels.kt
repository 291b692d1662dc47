package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the back-in-stock alert.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object OutOfStockLabels {
    fun emailMeButtonKey() = "email_me_button_title"
    fun outOfStockEmailKey() = "out_stock_email_text"
    fun outOfStockKey() = "out_of_stock_text"
    fun outOfStockTitleKey() = "out_stock_text"
}

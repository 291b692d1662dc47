package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the re-order page.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object AppStrings2 {
    fun selectAllKey() = "select_all_text"
    fun selectProductMessageKey() = "select_atleast_one_product_message"
    val selectItemsTitle = "select_items_title"
}

package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the search pages.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object SearchLabels {
    val collectionsTitleKey = "collections"
    val keywordsTitleKey = "keyword_title_text"
    val loginRequiredKey = "pls_register_or_login"
    val noProductsDescriptionKey = "empty_products_found_description"
    val noProductsTitleKey = "empty_products_found_title"
    val recentSearchTitleKey = "recent_search_title_text"
    val showMoreKey = "show_more"
    val sortByTitleKey = "sort_by_title_text"
    val subscribedAlertsTitleKey = "currently_searched_alerts"
    val suggestedTitleKey = "suggested_title_text"
    val voiceUnsupportedKey = "device_donot_support_voice_text"
    val subscribeMessageKey = "label_saved_search_subscribe_msg"
    val searchHintKey = "def_key_searchbox_hint"
    val sortButtonKey = "sort_button_title"
    val filterButtonKey = "filter_button_title"
}

package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the product options, reviews and questions pages.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object TranslationKeys {
    val checkboxPlaceholder = "custom_option_checkbox_input_placeholder"
    val dropdownPlaceholder = "custom_option_selectable_input_placeholder"
    val crossSellTitleKey = "cross_sell_title"
    val optionsPopupTitle = "product_page_options_label_popup_title"
    fun emailHintKey() = "email_hint"
    fun noMoreReviewsToast() = "toast_no_more_reviews"
    fun reviewLabelTotalCount() = "review_label_total_count"
    fun reviewPageTitle() = "title_review"
    fun userReviewsTitle() = "user_reviews_title_text"
    fun addPhotoKey() = "add_photo"
    fun chooseFromGalleryKey() = "choose_from_gallery"
    fun emailKey() = "email_text"
    fun postButtonTitleKey() = "post_button_title"
    fun reviewDescriptionKey() = "review_description"
    fun reviewNameKey() = "review_name"
    fun reviewTitleKey() = "review_title"
    fun takePhotoKey() = "take_photo"
    fun writeReviewDescriptionKey() = "write_review_description_text"
}

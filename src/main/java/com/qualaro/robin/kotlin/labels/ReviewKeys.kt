package com.qualaro.robin.kotlin.labels

/**
 * Translation key of the write-review page title.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object ReviewKeys {
    fun writeReviewTitleKey() = "write_review_title_text"
}

package com.qualaro.robin.kotlin.labels

/**
 * Translation key of the filter page reset button.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object AppContextHolder {
    fun resetFiltersKey() = "filters_reset_button"
}

package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the contact page.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object PrimaryContactConfig {
    fun addressKey() = "contact_page_address"
    fun appNameKey() = "contact_page_app_name"
    fun contactTitle() = "contact_page_title"
    fun mailSubjectKey() = "contact_page_mail_subject"
    fun quirkyDescriptionKey() = "contact_page_quirky_description"
    fun quirkyTitleKey() = "contact_page_quirky_title"
}

package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the questions page and the country list.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object Labels {
    fun askQuestionHintKey() = "ask_question_text_hint"
    fun askQuestionSubtitleKey() = "ask_question_subtitle"
    fun countryListPageTitle() = "title_country_list_page"
    fun recentQuestionsKey() = "recent_questions"
}

package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the store credits page.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object CreditLabels {
    fun currentCreditsTitle() = "current_credits_text"
    fun earnedCreditsTitle() = "reward_earned_credits"
    fun emptyHistoryTitle() = "empty_rewardhistory_title"
    fun spentCreditsTitle() = "reward_spent_credits"
    fun transactionHistoryTitle() = "transaction_history_title_text"
}

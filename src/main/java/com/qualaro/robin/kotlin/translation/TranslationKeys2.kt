package com.qualaro.robin.kotlin.translation

/**
 * Translation keys of the Growave rewards page.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object TranslationKeys2 {
    fun earnRewardsKey() = "str_earn_rewards"
    fun getRewardsKey() = "str_get_rewards"
    fun yourBalanceKey() = "your_balance"
}

/*
 * Forwards each Growave loyalty call to GrowaveRewardsApi with AppConfig.APP_ID as the store, so
 * callers pass only the customer's email and the rule id, rule type or birthdate.
 */
package com.qualaro.robin.kotlin.mvvm.repository

import android.content.Context
import app.core.model.AppConfig
import com.qualaro.robin.kotlin.data.network.GrowaveRewardsApi

/**
 * Growave loyalty points of the signed-in customer, for this store.
 */
class GrowaveRewardsRepository private constructor(private val api: GrowaveRewardsApi) {

    fun fetchRewards(email: String) = api.getGrowaveRewardsAsync(AppConfig.APP_ID, email)

    fun fetchEarnRules(email: String) = api.EarnGrowaveRewardsAsync(AppConfig.APP_ID, email)

    fun redeemReward(ruleId: Int, email: String) = api.loadRedeemRewards(AppConfig.APP_ID, ruleId, email)

    /**
     * Here the api takes email and ruleType before the app id, unlike the other calls.
     */
    fun earnPoints(email: String, ruleType: String) = api.getRedeemEarnPoints(email, ruleType, AppConfig.APP_ID)

    fun updateBirthday(email: String, birthdate: String) = api.updateBirthday(AppConfig.APP_ID, email, birthdate)

    companion object {
        // context is not kept.
        fun create(context: Context, api: GrowaveRewardsApi) = GrowaveRewardsRepository(api)
    }
}

/*
 * Each method passes the customer's e-mail and its own arguments to one GrowaveRewardsRepository
 * call and runs it through callApi. Answers reach the screen on the main thread and are dropped
 * once the view model is cleared; no state is kept between calls.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import androidx.lifecycle.ViewModel
import com.qualaro.robin.kotlin.clienthistory.DiscountResponse
import com.qualaro.robin.kotlin.clienthistory.RewardsResponse
import com.qualaro.robin.kotlin.core.model.clienthistory.EarnRulesResponse
import com.qualaro.robin.kotlin.mvvm.repository.GrowaveRewardsRepository

/**
 * The customer's Growave rewards: what can be redeemed, how points are earned, redeeming, the
 * birthday gift and the birth date it needs.
 */
class GrowaveRewardsViewModel(private val repository: GrowaveRewardsRepository) : ViewModel() {

    fun fetchRewards(email: String, onSuccess: (RewardsResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ repository.fetchRewards(email) }, onSuccess, onError)

    fun fetchEarnRules(email: String, onSuccess: (EarnRulesResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ repository.fetchEarnRules(email) }, onSuccess, onError)

    fun redeemReward(rewardId: Int, email: String, onSuccess: (DiscountResponse) -> Unit, onFailure: (Throwable) -> Unit) =
        callApi({ repository.redeemReward(rewardId, email) }, onSuccess, onFailure)

    /**
     * Goes through repository.earnPoints, with ruleType naming the action to be rewarded.
     */
    fun claimGift(email: String, ruleType: String, onSuccess: (DiscountResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ repository.earnPoints(email, ruleType) }, onSuccess, onError)

    /**
     * birthdate is passed on exactly as the screen built it; nothing here checks its format.
     */
    fun submitBirthdate(email: String, birthdate: String, onSuccess: (RewardsResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ repository.updateBirthday(email, birthdate) }, onSuccess, onError)
}

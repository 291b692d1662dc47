/*
 * Declares Retrofit GET calls for a rewards program keyed by app id and customer email: earn
 * points by rule type, redeeming a rule, earn rules, the reward list and a birthday update. Gson
 * parses each reply into the named response type, returned as a Deferred.
 */
package com.qualaro.robin.kotlin.data.network

import com.qualaro.robin.kotlin.clienthistory.DiscountResponse
import com.qualaro.robin.kotlin.core.model.clienthistory.EarnRulesResponse
import com.qualaro.robin.kotlin.clienthistory.RewardsResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Query

interface GrowaveRewardsApi {

    @GET("/api/v4/rewardearnpoints")
    fun getRedeemEarnPoints(
        @Query("email") email: String,
        @Query("rule_type") ruleType: String,
        @Query("appid") appId: String
    ): Deferred<DiscountResponse>

    /**
     * ruleId is an Int, so it goes into the query as its decimal text.
     */
    @GET("/api/v4/rewards/rewardredeem")
    fun loadRedeemRewards(
        @Query("appid") appId: String,
        @Query("rule_id") ruleId: Int,
        @Query("email") email: String
    ): Deferred<DiscountResponse>

    @GET("/api/v4/rewards/earnrules")
    fun EarnGrowaveRewardsAsync(
        @Query("appid") appId: String,
        @Query("email") email: String
    ): Deferred<EarnRulesResponse>

    @GET("/api/v4/rewards/getrewardlist")
    fun getGrowaveRewardsAsync(
        @Query("appid") appId: String,
        @Query("email") email: String
    ): Deferred<RewardsResponse>

    /**
     * Sends the new birth date as a query parameter on a GET and parses the reply as a
     * RewardsResponse.
     */
    @GET("/api/v4/updateuserbirthday")
    fun updateBirthday(
        @Query("appid") appId: String,
        @Query("email") email: String,
        @Query("birthdate") birthDate: String
    ): Deferred<RewardsResponse>

}

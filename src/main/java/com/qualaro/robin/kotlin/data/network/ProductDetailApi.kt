/*
 * Declares Retrofit calls for a product page: reward points by rule type, listing and posting
 * product questions, and voting on an answer. Listings and votes are parsed into a
 * QuestionsResponse, and posting a question returns the raw body.
 */
package com.qualaro.robin.kotlin.data.network

import com.qualaro.robin.kotlin.clienthistory.DiscountResponse
import com.qualaro.robin.kotlin.data.model.response.QuestionsResponse
import com.qualaro.robin.kotlin.core.model.requests.PostQuestionRequest
import com.qualaro.robin.kotlin.data.model.request.VoteRequest
import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ProductDetailApi {

    /**
     * Uses the same path and parameters as GrowaveRewardsApi.getRedeemEarnPoints.
     */
    @GET("/api/v4/rewardearnpoints")
    fun getRedeemEarnPoints(
        @Query("email") email: String,
        @Query("rule_type") ruleType: String,
        @Query("appid") appId: String
    ): Deferred<DiscountResponse>

    @GET("/api/v4/questions")
    fun getQuestionsListAsync(
        @Query("product_id") productId: String,
        @Query("appid") appId: String
    ): Deferred<QuestionsResponse>

    @POST("/api/v4/questions")
    fun postQuestionAsync(
        @Body body: PostQuestionRequest
    ): Deferred<ResponseBody>

    /**
     * answerId is an Int query value, and the vote itself is the JSON body. The app id key here is
     * appId.
     */
    @POST("/api/v4/questions/vote")
    fun postVoteAsync(
        @Query("appId") appId:String,
        @Query("answerId") answerId:Int, @Body body: VoteRequest
    ):Deferred<QuestionsResponse>

}

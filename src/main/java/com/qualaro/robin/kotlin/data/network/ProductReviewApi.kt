/*
 * Declares Retrofit calls for product reviews: paged review lists, one review's detail, posting a
 * review and voting on one, plus the shared reward points lookup. The list and detail calls share
 * one path and differ only by the reviewid and find_review parameters.
 */
package com.qualaro.robin.kotlin.data.network

import com.qualaro.robin.kotlin.clienthistory.DiscountResponse
import com.qualaro.robin.kotlin.core.model.clienthistory.ReviewDetailResponse
import com.qualaro.robin.kotlin.clienthistory.ReviewsResponse
import com.qualaro.robin.kotlin.core.model.requests.ProductReviewRequest
import com.qualaro.robin.kotlin.data.model.request.VoteRequest
import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ProductReviewApi {

    @GET("/api/v4/rewardearnpoints")
    fun getRedeemEarnPoints(
        @Query("email") email: String,
        @Query("rule_type") ruleType: String,
        @Query("appid") appId: String
    ): Deferred<DiscountResponse>

    /**
     * page is an Int and is sent as its decimal text.
     */
    @GET("/api/v1/reviews")
    fun getReviewAsync(
        @Query("appid") appId: String,
        @Query("productid") productId: String,
        @Query("page") page: Int
    ): Deferred<ReviewsResponse>

    /**
     * find_review goes out as the text true or false, because Retrofit converts a Boolean query
     * value with toString.
     */
    @GET("/api/v1/reviews")
    fun getReviewDetailAsync(
        @Query("appid") appId: String,
        @Query("productid") productId: String,
        @Query("reviewid") reviewId: String,
        @Query("find_review") findReview: Boolean
    ): Deferred<ReviewDetailResponse>

    @POST("/api/v1/reviews")
    fun productReviewAsync(
        @Body body: ProductReviewRequest
    ): Deferred<ReviewsResponse>

    /**
     * The parameter named answerId carries the review id under the reviewId key.
     */
    @POST("/api/v1/review/vote")
    fun postVoteAsync(
        @Query("appId") appId:String,
        @Query("reviewId") answerId:String, @Body body: VoteRequest
    ): Deferred<ReviewsResponse>

}

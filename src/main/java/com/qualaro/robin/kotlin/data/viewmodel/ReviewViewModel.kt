/*
 * Each method wraps one ProductReviewApi call in callApi and adds AppConfig.APP_ID where the
 * endpoint takes it, so results arrive on the main thread and stop once the view model is cleared.
 * No state is kept, so the calls can come in any order. Loyalty points for a review are asked for
 * separately through trackLoyaltyAction.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import androidx.lifecycle.ViewModel
import app.core.model.AppConfig
import com.qualaro.robin.kotlin.clienthistory.DiscountResponse
import com.qualaro.robin.kotlin.clienthistory.ReviewsResponse
import com.qualaro.robin.kotlin.data.model.request.ReviewRequest
import com.qualaro.robin.kotlin.data.model.request.VoteRequest
import com.qualaro.robin.kotlin.data.model.response.ReviewApiResponse
import com.qualaro.robin.kotlin.data.network.ProductReviewApi

/**
 * A product's reviews: writing one, reading them page by page, and voting on them.
 */
class ReviewViewModel(private val api: ProductReviewApi) : ViewModel() {

    /**
     * No APP_ID is added here: the request goes out exactly as the screen built it.
     */
    fun postReview(review: ReviewRequest, onSuccess: (ReviewApiResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.productReviewAsync(review) }, onSuccess, onError)

    /** Points for the loyalty action ruleType, such as "leave_review". */
    fun trackLoyaltyAction(email: String, ruleType: String, onSuccess: (DiscountResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.getRedeemEarnPoints(email, ruleType, AppConfig.APP_ID) }, onSuccess, onError)

    /** page counts from 1. */
    fun getReviews(productId: String, page: Int, onSuccess: (ReviewsResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.getReviewAsync(AppConfig.APP_ID, productId, page) }, onSuccess, onError)

    /**
     * The review id is passed in directly, so no list has to be fetched first, unlike votes on
     * answers.
     */
    fun voteReview(reviewId: String, vote: VoteRequest, onSuccess: (ReviewsResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.postVoteAsync(AppConfig.APP_ID, reviewId, vote) }, onSuccess, onError)
}

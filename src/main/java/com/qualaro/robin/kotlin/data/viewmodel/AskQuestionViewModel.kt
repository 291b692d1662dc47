/*
 * Sends a product's questions, loads its question list, votes on answers and asks for loyalty
 * points, each through callApi. castVote depends on getQuestions: a vote reads its answer id from
 * the list the last successful fetch kept, so the list must be fetched first.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import androidx.lifecycle.ViewModel
import app.core.model.AppConfig
import com.qualaro.robin.kotlin.clienthistory.DiscountResponse
import com.qualaro.robin.kotlin.data.model.request.AskQuestionRequest
import com.qualaro.robin.kotlin.data.model.request.VoteRequest
import com.qualaro.robin.kotlin.data.model.response.QuestionsData
import com.qualaro.robin.kotlin.data.model.response.QuestionsResponse
import com.qualaro.robin.kotlin.data.network.ProductDetailApi
import okhttp3.ResponseBody

/**
 * Questions and answers of a product page. Votes name the row of the last fetched list; the vote
 * goes to that row's answer.
 */
class AskQuestionViewModel(private val api: ProductDetailApi) : ViewModel() {

    /**
     * The data of the last successful getQuestions; empty until then. A castVote before any fetch
     * throws IndexOutOfBoundsException inside the launched call, and callApi hands it to onError.
     */
    private var questions: List<QuestionsData> = ArrayList()

    fun submitQuestion(question: AskQuestionRequest, onSuccess: (ResponseBody) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.postQuestionAsync(question) }, onSuccess, onError)

    fun getQuestions(productId: String, onSuccess: (QuestionsResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.getQuestionsListAsync(productId, AppConfig.APP_ID) }, {
            // Kept before onSuccess runs, so a vote cast from the screen's handler already sees
            // the new rows.
            questions = it.data
            onSuccess(it)
        }, onError)

    /**
     * position must index the kept list: 2 sends the vote for the third question's answerId.
     */
    fun castVote(position: Int, vote: VoteRequest, onSuccess: (QuestionsResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.postVoteAsync(AppConfig.APP_ID, questions[position].answerId, vote) }, onSuccess, onError)

    fun earnLoyaltyPoints(email: String, ruleType: String, onSuccess: (DiscountResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.getRedeemEarnPoints(email, ruleType, AppConfig.APP_ID) }, onSuccess, onError)
}

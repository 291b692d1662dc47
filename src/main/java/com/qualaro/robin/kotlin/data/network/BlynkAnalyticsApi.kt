/*
 * Declares four Retrofit POST calls that send analytics events as JSON bodies to a URL the caller
 * supplies. Because @Url takes the whole target, an absolute url replaces the Retrofit base URL,
 * and a relative one is resolved against it. Each call returns the raw ResponseBody as a Deferred,
 * so parsing is left to the caller.
 */
package com.qualaro.robin.kotlin.data.network

import com.qualaro.robin.kotlin.core.model.requests.blynk.BlynkAnalyticsRequest
import com.qualaro.robin.kotlin.core.model.requests.blynk.CheckoutAnalyticsRequest
import com.qualaro.robin.kotlin.core.model.requests.blynk.MakePaymentAnalyticsRequest
import com.qualaro.robin.kotlin.core.model.requests.blynk.RemoveFromCartAnalyticsRequest
import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

interface BlynkAnalyticsApi {

    /**
     * This call takes the general request type. The three below take the checkout, cart removal
     * and payment request types.
     */
    @POST
    fun blynkAnalyticsAsync(
        @Url url: String,
        @Body blynkAnalyticsRequest: BlynkAnalyticsRequest
    ): Deferred<ResponseBody>

    @POST
    fun blynkAnalyticsCheckoutAsync(
        @Url url: String,
        @Body checkoutAnalyticsRequest: CheckoutAnalyticsRequest
    ): Deferred<ResponseBody>

    @POST
    fun blynkAnalyticsRemoveFromCartAsync(
        @Url url: String,
        @Body removeFromCartAnalyticsRequest: RemoveFromCartAnalyticsRequest
    ): Deferred<ResponseBody>

    @POST
    fun blynkAnalyticsMakePaymentAsync(
        @Url url: String,
        @Body makePaymentAnalyticsRequest: MakePaymentAnalyticsRequest
    ): Deferred<ResponseBody>

}

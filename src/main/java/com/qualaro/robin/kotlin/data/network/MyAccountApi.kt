/*
 * Declares one Retrofit GET that fetches a customer's orders for an app id and returns the raw
 * response body.
 */
package com.qualaro.robin.kotlin.data.network

import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query

interface MyAccountApi {

    @GET("/api/v3/get_orders")
    fun getOrdersAsync(@Query("appid") appId: String, @Query("customer_id") customerId:String): Deferred<ResponseBody>
}

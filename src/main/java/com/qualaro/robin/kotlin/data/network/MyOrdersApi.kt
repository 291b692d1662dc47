/*
 * Declares Retrofit GETs for a single order by id and for a customer's order list. Both return raw
 * response bodies.
 */
package com.qualaro.robin.kotlin.data.network

import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query

interface MyOrdersApi {

    @GET("/api/v1/getOrdersById")
    fun getReOrderListAsync(@Query("appid") appId:String, @Query("order_id") orderId:String):Deferred<ResponseBody>

    /**
     * Uses the same path and parameters as MyAccountApi.getOrdersAsync.
     */
    @GET("/api/v3/get_orders")
    fun getOrdersAsync(@Query("appid") appId: String, @Query("customer_id") customerId:String): Deferred<ResponseBody>
}

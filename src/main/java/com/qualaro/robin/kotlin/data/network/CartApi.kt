/*
 * Declares Retrofit calls for delivery options, delivery and pickup time slots, and stacked
 * discount codes. Most calls return a raw ResponseBody for the caller to parse.
 * getPrivateDelivertSlotsAsync and validateStackDiscountCoupon return parsed models.
 */
package com.qualaro.robin.kotlin.data.network

import com.qualaro.robin.kotlin.core.model.clienthistory.DeliveryOptions.DeliveryOptionsResponse
import com.qualaro.robin.kotlin.data.model.response.stackdiscount.StackDiscountResponse
import com.qualaro.robin.kotlin.core.model.requests.Cart.StackDiscountRequest
import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface CartApi {

    /**
     * Both delivery_options calls are POSTs that send only query parameters and no body. This one
     * omits lang and returns the raw bytes.
     */
    @POST("/api/delivery_options")
    fun getCustomDeliveryAsync(
        @Query("appid") appId:String,
        @Query("method_name") methodName:String
                              ): Deferred<ResponseBody>

    @GET("/api/delivery_pickup_time_slots")
    fun validateDeliverySlotsAsync(
        @Query("appid") appId:String,
        @Query("method_name") methodName:String,
        @Query("date") date: String
    ):Deferred<ResponseBody>

    /**
     * Uses the same path as validateDeliverySlotsAsync and adds a time parameter.
     */
    @GET("/api/delivery_pickup_time_slots")
    fun validatePickupSlotsAsync(
        @Query("appid") appId:String,
        @Query("method_name") methodName:String,
        @Query("date") date: String,
        @Query("time") time:String
    ): Deferred<ResponseBody>

    @POST("/api/delivery_options")
    fun getPrivateDelivertSlotsAsync(
        @Query("appid") appId:String,
        @Query("method_name") methodName:String,
        @Query("lang") lang:String
    ): Deferred<DeliveryOptionsResponse>

    /**
     * Unlike the other calls here, the app id key is appId in camel case, and the request travels
     * as a JSON body.
     */
    @POST("/api/v4/multipleDiscounts")
    fun validateStackDiscountCoupon(
        @Query("appId") appId:String,
        @Body stackDiscountRequest: StackDiscountRequest
    ): Deferred<StackDiscountResponse>
}

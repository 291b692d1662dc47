/*
 * Declares a POST of a prebuilt RequestBody to a caller-supplied URL and a GET of one order by id.
 * Both return raw bodies.
 */
package com.qualaro.robin.kotlin.data.network

import kotlinx.coroutines.Deferred
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface ReOrderApi {

    /**
     * A RequestBody is sent exactly as built and bypasses the Gson converter.
     */
    @POST
    fun getAvailableProductAsync(@Url url: String, @Body body: RequestBody): Deferred<ResponseBody>

    @GET("/api/v1/getOrdersById")
    fun getReOrderListAsync(@Query("appid") appId:String, @Query("order_id") orderId:String):Deferred<ResponseBody>
}

/*
 * Declares Retrofit calls used around registration: posting a RegisterRequest, store credit
 * lookup, customer tagging and the phone country code list. Only the phone codes call is parsed
 * into a model, and the rest return raw bodies.
 */
package com.qualaro.robin.kotlin.data.network

import com.qualaro.robin.kotlin.core.model.clienthistory.PhoneCodes.PhoneCodesResponse
import com.qualaro.robin.kotlin.data.model.request.RegisterRequest
import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface RegisterApi {

    @POST("/api/v1/register")
    fun qualaroRegisterAsync(@Body loginReq: RegisterRequest): Deferred<ResponseBody>

    @GET("/api/v1/get_store_credits")
    fun getStoreCreditsApiAsync(@Query("appid") appId: String, @Query("customer_id") customerId: String): Deferred<ResponseBody>

    /**
     * Uses the same path and parameters as LoginApi.tagShopifyUserAsync.
     */
    @GET("/api/update_tags")
    fun tagShopifyUserAsync(@Query("appid") appid:String, @Query("customer_id") customerId:String, @Query("email") email:String, @Query("qualaro_version") version:String):Deferred<ResponseBody>

    @GET("/api/phoneCodes")
    fun getMobileCountryCodeApiAsync(
    @Query("appId") appId: String
    ): Deferred<PhoneCodesResponse>
}

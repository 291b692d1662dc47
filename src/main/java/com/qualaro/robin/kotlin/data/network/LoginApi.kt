/*
 * Declares Retrofit calls for the login flow: social and store login, the country code list, store
 * credit lookup and customer tagging. Every call returns the raw ResponseBody as a Deferred, so
 * callers parse the JSON themselves.
 */
package com.qualaro.robin.kotlin.data.network

import com.qualaro.robin.kotlin.core.model.requests.SocialLoginRequest
import com.qualaro.robin.kotlin.core.model.requests.QualaroLoginRequest
import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface LoginApi {

    /**
     * appid goes in the query here. qualaroLoginAsync sends only a body.
     */
    @POST("/api/v4/login/fb")
    fun loginWithSocialAsync(
            @Query("appid") appid: String,
            @Body loginReq: SocialLoginRequest
    ): Deferred<ResponseBody>

    /**
     * Posts to the same path that OTPLoginApi and SplashApi use for their login calls.
     */
    @POST("/api/v1/login")
    fun qualaroLoginAsync(
            @Body loginReq: QualaroLoginRequest
    ):Deferred<ResponseBody>

    @GET("/api/v1/getCountryCode")
    fun getCountryListAsync(@Query("appid") appId: String): Deferred<ResponseBody>

    /**
     * Both ids are sent as query strings, and the reply is left unparsed.
     */
    @GET("/api/v1/get_store_credits")
    fun getStoreCreditsApiAsync(@Query("appid") appId: String, @Query("customer_id") customerId: String): Deferred<ResponseBody>

    /**
     * All four values are query parameters on a GET; qualaro_version is sent as given.
     */
    @GET("/api/update_tags")
    fun tagShopifyUserAsync(@Query("appid") appid:String, @Query("customer_id") customerId:String, @Query("email") email:String, @Query("qualaro_version") version:String):Deferred<ResponseBody>
}

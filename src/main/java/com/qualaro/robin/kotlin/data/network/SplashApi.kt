/*
 * Declares the calls used at startup: a login POST and two store data GETs, one with a version
 * parameter and one without. All three return raw bodies for the caller to parse.
 */
package com.qualaro.robin.kotlin.data.network

import com.qualaro.robin.kotlin.core.model.requests.QualaroLoginRequest
import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Same login path and body type as LoginApi.qualaroLoginAsync. The store data calls match ClientApi.
 */
interface SplashApi {

    @POST("/api/v1/login")
    fun splashLoginAsync(@Body loginReq: QualaroLoginRequest):Deferred<ResponseBody>

    /**
     * Both store data calls send language_code, and only getStoreDetailsAsync adds version.
     */
    @GET("/api/v2/storedata?")
    fun getDevStoreDetailsAsync(
            @Query("appid") appId: String,
            @Query("language_code") languageCode: String
    ): Deferred<ResponseBody>

    @GET("/api/v2/storedata?")
    fun getStoreDetailsAsync(
            @Query("appid") appId: String,
            @Query("version") version: String,
            @Query("language_code") languageCode: String
    ): Deferred<ResponseBody>
}

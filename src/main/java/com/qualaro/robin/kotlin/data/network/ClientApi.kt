/*
 * Declares Retrofit calls that load app info and store data for an app id and send a push
 * notification request. Store data comes back as a raw ResponseBody, and the other calls are
 * parsed into models.
 */
package com.qualaro.robin.kotlin.data.network

import com.qualaro.robin.kotlin.core.model.clienthistory.AppInfoResponse
import com.qualaro.robin.kotlin.core.model.clienthistory.SendPushNotificationResponse
import com.qualaro.robin.kotlin.data.model.request.PushNotificationRequest
import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ClientApi {

    @GET("/api/appinfo?")
    fun getClientListAsync(@Query("appid") appId: String): Deferred<AppInfoResponse>

    /**
     * The dev call sends no version parameter. getStoreDetailsAsync below adds one on the same
     * path.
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

    /**
     * The whole request is the JSON body, and no app id query parameter is sent.
     */
    @POST("/api/v4/sendPushNotification")
    fun sendPushNotificationAsync(@Body body: PushNotificationRequest):Deferred<SendPushNotificationResponse>
}

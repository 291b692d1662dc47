/*
 * Declares Retrofit GET calls that fetch push notification analytics page by page and all app
 * analytics for an app id. Each call returns a Deferred that a coroutine awaits for the parsed
 * model.
 */
package com.qualaro.robin.kotlin.data.network

import com.qualaro.robin.kotlin.clienthistory.AppAnalyticsData
import com.qualaro.robin.kotlin.clienthistory.PushNotificationResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Query

interface AppAnalyticsApi {

    @GET("/api/v4/pushnotication/analytics")
    fun fetchPushNotificationAnalyticsAsync(
        @Query("appid") appId: String,
        @Query("page") page: String
    ): Deferred<PushNotificationResponse>

    @GET("/api/v4/analytics/fetchAll")
    fun fetchAppAnalyticsAsync(
        @Query("appid") appId: String
    ): Deferred<AppAnalyticsData>

}

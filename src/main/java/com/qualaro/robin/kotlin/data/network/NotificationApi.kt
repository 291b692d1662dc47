/*
 * Declares one Retrofit GET that loads the notifications for an app id and parses them into a
 * NotificationResponse.
 */
package com.qualaro.robin.kotlin.data.network

import com.qualaro.robin.kotlin.core.model.clienthistory.NotificationResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Query

interface NotificationApi {

    @GET("/api/getNotifications")
    fun getNotificationsAsync(
        @Query("appid") appId: String
    ): Deferred<NotificationResponse>

}

/*
 * Declares one Retrofit GET that fetches the current live video data for an app id, returned as a
 * Deferred LiveVideoData.
 */
package com.qualaro.robin.kotlin.data.network

import com.qualaro.robin.kotlin.core.model.clienthistory.LiveVideo.LiveVideoData
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Query

interface LiveVideoApi {

    @GET("/api/v1/live_video/current_live")
    fun audienceLiveVideoDataAsync(
        @Query("appid") appId: String
    ): Deferred<LiveVideoData>

}

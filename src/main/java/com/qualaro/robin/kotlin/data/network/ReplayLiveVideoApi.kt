/*
 * Declares Retrofit GETs for replayed live videos: a paged collection by category and a single
 * video by id.
 */
package com.qualaro.robin.kotlin.data.network

import com.qualaro.robin.kotlin.core.model.clienthistory.ReplayLive.ReplayCollectionResponse
import com.qualaro.robin.kotlin.core.model.clienthistory.ReplayLive.ReplayLiveVideoResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ReplayLiveVideoApi {


    /**
     * All five values are strings and are sent exactly as the caller passes them.
     */
    @GET("/api/v4/replay_live_video/view_all")
    fun getReplayCollectionAsync(
        @Query("category") category: String,
        @Query("appid") appId: String,
        @Query("count") count: String,
        @Query("pagination_data") paginationData: String,
        @Query("last_video_id") lastVideoId: String
    ): Deferred<ReplayCollectionResponse>

    /**
     * id fills the {id} segment of the path, and Retrofit URL-encodes it because encoded is not
     * set.
     */
    @GET("/api/v4/replay_live_video/id/{id}")
    fun getReplayLiveVideoAsync(
        @Path("id") id: String,
        @Query("appid") appId: String
    ): Deferred<ReplayLiveVideoResponse>
}

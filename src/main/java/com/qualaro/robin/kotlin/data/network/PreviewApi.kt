/*
 * Declares Retrofit GETs that look up app info in two ways: by a q client id on the appinfo path,
 * or by app id on the v4 path.
 */
package com.qualaro.robin.kotlin.data.network

import com.qualaro.robin.kotlin.core.model.clienthistory.AppInfoResponse
import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Query

interface PreviewApi {

    @GET("/api/appinfo?")
    fun getClientListAsync(@Query("q") clientId: String): Deferred<AppInfoResponse>

    @GET("/api/v4/appinfo")
    fun getAppByAppIdAsync(@Query("appid") appId: String): Deferred<AppInfoResponse>

}

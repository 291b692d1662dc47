/*
 * Declares one GET for an app's translations. Because the return type is Any, Gson yields untyped
 * maps and lists.
 */
package com.qualaro.robin.kotlin.data.network

import kotlinx.coroutines.Deferred
import retrofit2.http.GET
import retrofit2.http.Query

interface TranslationsApi {

    @GET("/api/get_translations?")
    fun fetchTranslationsAsync(@Query("appid") appId: String): Deferred<Any>

}

/*
 * Declares one Retrofit DELETE that removes an address by its id. Both ids are sent as query
 * parameters, and the raw body is returned.
 */
package com.qualaro.robin.kotlin.data.network

import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.http.DELETE
import retrofit2.http.Query

interface MyAddressApi {

    @DELETE("/api/v1/deleteAddress")
    fun deleteQualaroMyAddressAsync(@Query("appid") appId: String, @Query("address_id") addressId: String):Deferred<ResponseBody>
}

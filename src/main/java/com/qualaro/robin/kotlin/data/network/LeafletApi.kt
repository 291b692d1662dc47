/*
 * Declares the price testing calls. registerPriceTesting posts a request for an app id.
 * updatePriceTesting PUTs a session request to a caller-supplied URL and sends a session token
 * header. Both parse the reply as a PriceTestingResponse.
 */
package com.qualaro.robin.kotlin.data.network

import com.qualaro.robin.kotlin.core.model.clienthistory.PriceTestingResponse
import com.qualaro.robin.kotlin.data.model.request.PriceTestingRequest
import com.qualaro.robin.kotlin.data.model.request.PriceTestingSessionRequest
import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

interface LeafletApi {

    @POST("/api/v4/priceTesting")
    fun registerPriceTesting(
        @Query("appId") appId: String,
        @Body request: PriceTestingRequest
    ): Deferred<PriceTestingResponse>

    /**
     * The url is taken whole, so the caller must build the session-specific address.
     */
    @PUT
    fun updatePriceTesting(
        @Header("x-leaflet-session-token") sessionToken: String,
        @Url url:String,
        @Body request: PriceTestingSessionRequest
    ): Deferred<PriceTestingResponse>

}

/*
 * Wraps the two Leaflet price testing calls: registerDevice sends its request under
 * AppConfig.APP_ID, while renewSession sends a session token and url with the session request and
 * no app id.
 */
package com.qualaro.robin.kotlin.mvvm.repository

import android.content.Context
import app.core.model.AppConfig
import com.qualaro.robin.kotlin.data.model.request.PriceTestingRequest
import com.qualaro.robin.kotlin.data.model.request.PriceTestingSessionRequest
import com.qualaro.robin.kotlin.data.network.LeafletApi

/**
 * Leaflet price testing: registers this device and renews its session.
 */
class LeafletRepository private constructor(private val api: LeafletApi) {

    fun registerDevice(request: PriceTestingRequest) = api.registerPriceTesting(AppConfig.APP_ID, request)

    fun renewSession(sessionToken: String, url: String, request: PriceTestingSessionRequest) =
        api.updatePriceTesting(sessionToken, url, request)

    companion object {
        // context is not kept.
        fun create(context: Context, api: LeafletApi) = LeafletRepository(api)
    }
}

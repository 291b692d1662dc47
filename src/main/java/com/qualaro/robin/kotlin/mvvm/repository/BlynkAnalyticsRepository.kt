package com.qualaro.robin.kotlin.mvvm.repository

import android.content.Context
import com.qualaro.robin.kotlin.data.network.BlynkAnalyticsApi

/**
 * Storefront events for the store's Blynk analytics URL.
 */
class BlynkAnalyticsRepository private constructor(val api: BlynkAnalyticsApi) {

    companion object {
        fun create(context: Context, api: BlynkAnalyticsApi) = BlynkAnalyticsRepository(api)
    }
}

/*
 * Passes the merchant's analytics reads straight to AppAnalyticsApi and adds nothing of its own;
 * each call returns what the api method returns, unchanged.
 */
package com.qualaro.robin.kotlin.mvvm.repository

import android.content.Context
import com.qualaro.robin.kotlin.data.network.AppAnalyticsApi

/**
 * The merchant's analytics: store figures and the push notifications sent.
 */
class AppAnalyticsRepository private constructor(private val api: AppAnalyticsApi) {

    fun fetchAppAnalytics(appId: String) = api.fetchAppAnalyticsAsync(appId)

    fun fetchPushNotifications(appId: String, page: String) = api.fetchPushNotificationAnalyticsAsync(appId, page)

    companion object {
        // context is taken but not kept; only api reaches the repository.
        fun create(context: Context, api: AppAnalyticsApi) = AppAnalyticsRepository(api)
    }
}

/*
 * Fetches a store app's analytics figures and its pages of sent push notifications. Each method
 * only hands the repository's deferred call to callApi, so results arrive on the main thread and
 * stop once the view model is cleared; nothing is kept between calls.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import androidx.lifecycle.ViewModel
import com.qualaro.robin.kotlin.clienthistory.AppAnalyticsData
import com.qualaro.robin.kotlin.clienthistory.PushNotificationResponse
import com.qualaro.robin.kotlin.mvvm.repository.AppAnalyticsRepository

class AnalyticsViewModel(private val repository: AppAnalyticsRepository) : ViewModel() {

    fun loadData(appId: String, onSuccess: (AppAnalyticsData) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ repository.fetchAppAnalytics(appId) }, onSuccess, onError)

    /** page counts from 1. */
    fun fetchNotifications(appId: String, page: String, onSuccess: (PushNotificationResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ repository.fetchPushNotifications(appId, page) }, onSuccess, onError)
}

/*
 * Fetches the store app's notifications for appId through callApi, which skips the request without
 * a network and answers on the main thread.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import androidx.lifecycle.ViewModel
import com.qualaro.robin.kotlin.core.model.clienthistory.NotificationResponse
import com.qualaro.robin.kotlin.data.network.NotificationApi

class NotificationViewModel(private val api: NotificationApi) : ViewModel() {

    fun fetchNotifications(appId: String, onSuccess: (NotificationResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.getNotificationsAsync(appId) }, onSuccess, onError)
}

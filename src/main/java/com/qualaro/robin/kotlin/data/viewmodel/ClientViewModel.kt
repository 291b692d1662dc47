package com.qualaro.robin.kotlin.data.viewmodel

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.material.textfield.TextInputEditText
import com.qualaro.robin.kotlin.clienthistory.AppInfo
import com.qualaro.robin.kotlin.clienthistory.PushNotificationResponse2
import com.qualaro.robin.kotlin.data.model.request.PushNotificationRequest
import com.qualaro.robin.kotlin.mvvm.repository.ClientRepository
import com.onesignal.OneSignal
import kotlinx.coroutines.launch
import okhttp3.ResponseBody

/**
 * The merchant's profile of the app being previewed, and the push notifications the merchant
 * sends to its customers.
 */
class ClientViewModel(private val repository: ClientRepository) : ViewModel() {

    /** A notification needs a title and a message; the empty field shows why. */
    fun validateInputs(
        titleInput: TextInputEditText,
        messageInput: TextInputEditText,
        toggleOne: Boolean,
        toggleTwo: Boolean,
        activity: Activity
    ): Boolean {
        titleInput.error = if (titleInput.text.isNullOrBlank()) "Please enter a title" else null
        messageInput.error = if (messageInput.text.isNullOrBlank()) "Please enter a message" else null
        return titleInput.error == null && messageInput.error == null
    }

    fun send(request: PushNotificationRequest, onSuccess: (PushNotificationResponse2) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ repository.sendPushNotification(request) }, onSuccess, onError)

    /** The app with appId, as a one-element list (empty when the id is unknown). */
    fun loadApp(appId: String, onSuccess: (LiveData<List<AppInfo>>) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ repository.fetchApp(appId) }, { onSuccess(MutableLiveData(it.data)) }, onError)

    fun saveApp(app: AppInfo) {
        repository.selectApp(app)
        viewModelScope.launch { repository.addToHistory(app) }
    }

    /** Lets the server prepare the app's store settings for the preview that follows. */
    fun sendAppId(appId: String, onSuccess: (ResponseBody) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ repository.fetchStoreData(appId) }, { it.use(onSuccess) }, onError)

    /** Ties this device's push subscription to the merchant's account id and e-mail. */
    fun registerDevice(apcpId: String, email: String) {
        if (apcpId.isNotEmpty()) OneSignal.setExternalUserId(apcpId)
        if (email.isNotEmpty()) OneSignal.setEmail(email)
    }
}

package com.qualaro.robin.kotlin.data.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.qualaro.robin.kotlin.MyApplicationKt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/**
 * Runs one REST call for a screen and answers on the main thread. Without a network the call is
 * not made and onError gets "NO INTERNET CONNECTION", which the screens recognise. A failed call,
 * a non-2xx answer, or an exception thrown while the screen handles the result all reach onError.
 * Once the screen's view model is cleared, neither callback runs.
 */
internal fun <T> ViewModel.callApi(call: () -> Deferred<T>, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) {
    if (!MyApplicationKt.isNetworkAvailable()) {
        onError(Throwable("NO INTERNET CONNECTION"))
        return
    }
    viewModelScope.launch {
        try {
            onSuccess(call().await())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onError(e)
        }
    }
}

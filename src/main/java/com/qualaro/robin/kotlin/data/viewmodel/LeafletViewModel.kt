/*
 * Registers this device for price testing and renews a price testing session. Both calls go
 * through callApi and answer on the main thread with a PriceTestingResponse.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import androidx.lifecycle.ViewModel
import com.qualaro.robin.kotlin.core.model.clienthistory.PriceTestingResponse
import com.qualaro.robin.kotlin.data.model.request.PriceTestingRequest
import com.qualaro.robin.kotlin.data.model.request.PriceTestingSessionRequest
import com.qualaro.robin.kotlin.mvvm.repository.LeafletRepository

class LeafletViewModel(private val repository: LeafletRepository) : ViewModel() {

    fun registerPriceTestingDevice(
        deviceInfo: PriceTestingRequest,
        onSuccess: (PriceTestingResponse) -> Unit,
        onError: (Throwable) -> Unit
    ) = callApi({ repository.registerDevice(deviceInfo) }, onSuccess, onError)

    /**
     * Loading here means renewSession: sessionToken, url and body go to the repository unchanged.
     */
    fun loadPriceTesting(
        sessionToken: String,
        url: String,
        body: PriceTestingSessionRequest,
        onSuccess: (PriceTestingResponse) -> Unit,
        onError: (Throwable) -> Unit
    ) = callApi({ repository.renewSession(sessionToken, url, body) }, onSuccess, onError)
}

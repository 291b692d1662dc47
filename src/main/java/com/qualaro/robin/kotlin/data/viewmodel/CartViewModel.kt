/*
 * Sends the cart's codes to the stack discount endpoint through callApi, which skips the call
 * without a network and delivers the StackDiscountResponse on the main thread.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import androidx.lifecycle.ViewModel
import com.qualaro.robin.kotlin.core.model.requests.Cart.StackDiscountRequest
import com.qualaro.robin.kotlin.data.model.response.stackdiscount.StackDiscountResponse
import com.qualaro.robin.kotlin.mvvm.repository.CartRepository

class CartViewModel(private val repository: CartRepository) : ViewModel() {

    fun applyStackDiscounts(
        appId: String,
        request: StackDiscountRequest,
        onSuccess: (StackDiscountResponse) -> Unit,
        onError: (Throwable) -> Unit
    ) = callApi({ repository.applyStackDiscounts(appId, request) }, onSuccess, onError)
}

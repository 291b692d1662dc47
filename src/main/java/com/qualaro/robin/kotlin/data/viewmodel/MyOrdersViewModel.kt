package com.qualaro.robin.kotlin.data.viewmodel

import androidx.lifecycle.ViewModel
import com.qualaro.robin.kotlin.data.network.MyOrdersApi
import com.qualaro.robin.network.ApiClient
import com.qualaro.utils.StoreUiHelper
import model.Order
import org.json.JSONObject

/**
 * The signed-in customer's orders, newest first as the server sends them.
 */
class MyOrdersViewModel(private val api: MyOrdersApi) : ViewModel() {

    /** userId is the customer's Shopify id; onError gets the failure's message. */
    fun fetchOrders(appId: String, userId: String, onSuccess: (List<Order>) -> Unit, onError: (String?) -> Unit) =
        callApi({ api.getOrdersAsync(appId, StoreUiHelper.extractCustomerId(userId)) },
            { body -> onSuccess(ApiClient.parseOrders(JSONObject(body.use { it.string() }))) },
            { onError(it.message) })
}

package com.qualaro.robin.kotlin.mvvm.viewmodel

import androidx.lifecycle.ViewModel
import app.core.model.AppConfig
import com.qualaro.robin.kotlin.data.network.ReOrderApi
import com.qualaro.robin.kotlin.data.viewmodel.callApi
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Ordering again: a past order's lines, then which of its products are still in stock.
 */
class ReOrderViewModel(private val api: ReOrderApi) : ViewModel() {

    fun fetchOrder(orderId: String, onSuccess: (ResponseBody) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.getReOrderListAsync(AppConfig.APP_ID, orderId) }, onSuccess, onError)

    /** products is {"products": [{"product_id", "variant_id"}...]}, posted to url as is. */
    fun checkAvailability(url: String, products: JSONObject, onSuccess: (ResponseBody) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.getAvailableProductAsync(url, RequestBody.create(MediaType.parse("application/json"), products.toString())) }, onSuccess, onError)
}

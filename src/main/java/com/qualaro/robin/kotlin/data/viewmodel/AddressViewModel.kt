package com.qualaro.robin.kotlin.data.viewmodel

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import app.core.model.AppConfig
import com.qualaro.robin.kotlin.data.network.MyAddressApi
import com.qualaro.robin.kotlin.data.network.ShopifyAccountService

/**
 * The signed-in customer's saved addresses: deleting one on Shopify, or on the maker's server for
 * other platforms. The callbacks run on the main thread.
 */
class AddressViewModel(private val api: MyAddressApi) : ViewModel() {

    fun deleteAddress(itemID: String, onSuccess: () -> Unit, onError: () -> Unit) {
        if (AppConfig.STORE_PLATFORM == "Shopify") {
            val main = Handler(Looper.getMainLooper())
            ShopifyAccountService.deleteAddress(itemID, { main.post(onSuccess) }, { main.post(onError) })
        } else {
            callApi({ api.deleteQualaroMyAddressAsync(AppConfig.APP_ID, itemID) }, { it.close(); onSuccess() }, { onError() })
        }
    }
}

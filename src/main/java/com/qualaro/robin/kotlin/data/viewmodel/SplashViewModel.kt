package com.qualaro.robin.kotlin.data.viewmodel

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModel
import app.core.model.AppConfig
import com.qualaro.robin.kotlin.address.CheckoutActions
import com.qualaro.robin.kotlin.data.model.request.LoginRequest
import com.qualaro.robin.kotlin.data.network.SplashApi
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import com.qualaro.robin.network.ApiCallback
import com.qualaro.utils.StringUtils
import com.qualaro.widget.other.ResizableImageView
import model.AppState
import model.Order
import okhttp3.ResponseBody

/**
 * The launch screen's work: the store's settings, the kept customer login and, with native
 * checkout on Shopify, the checkout that holds the cart.
 */
class SplashViewModel(private val api: SplashApi) : ViewModel() {

    /** The store's art comes with its settings, which load later: the app icon shows meanwhile. */
    fun setSplashViews(background: AppCompatImageView, logo: ResizableImageView, layout: RelativeLayout, activity: Activity) {
        background.visibility = View.GONE
        logo.setImageResource(activity.applicationInfo.icon)
        layout.setBackgroundColor(Color.WHITE)
    }

    /** The store settings JSON; developer mode reads the unpublished ones. */
    fun fetchAppConfig(appId: String, onSuccess: (ResponseBody) -> Unit, onError: (Throwable) -> Unit) =
        callApi({
            if (PrefsStore.getBoolean("IS DEVELOPER MODE ENABLED", false)) {
                api.getDevStoreDetailsAsync(appId, StringUtils.getLanguageCode())
            } else {
                api.getStoreDetailsAsync(appId, AppConfig.QUALARO_VERSION, StringUtils.getLanguageCode())
            }
        }, onSuccess, onError)

    fun loginCustomer(request: LoginRequest, onSuccess: (ResponseBody) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.splashLoginAsync(request) }, onSuccess, onError)

    /** Loads the kept checkout into the current order; the callbacks run on the network thread. */
    fun fetchExistingCart(onLoaded: () -> Unit, onFailed: () -> Unit) =
        CheckoutActions.loadCheckout(AppState.getCurrentOrder(), PrefsStore.get("CHECKOUT_ID", "").toString(), checkoutCallback(onLoaded, onFailed))

    /** Starts an empty checkout for the cart; the callbacks run on the network thread. */
    fun createCart(onCreated: () -> Unit, onFailed: () -> Unit) =
        CheckoutActions.createCheckoutOrder(AppState.getCurrentOrder(), checkoutCallback(onCreated, onFailed))

    private fun checkoutCallback(onDone: () -> Unit, onFailed: () -> Unit) = object : ApiCallback<Order> {
        override fun onSuccess(result: Order) = onDone()
        override fun onError(errorMessage: String) = onFailed()
    }
}

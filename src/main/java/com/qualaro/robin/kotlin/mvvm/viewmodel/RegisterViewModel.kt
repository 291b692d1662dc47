package com.qualaro.robin.kotlin.mvvm.viewmodel

import androidx.lifecycle.ViewModel
import app.core.model.AppConfig
import app.core.model.UserSession
import com.qualaro.robin.kotlin.core.model.clienthistory.PhoneCodes.PhoneCodesResponse
import com.qualaro.robin.kotlin.data.model.request.RegisterRequest
import com.qualaro.robin.kotlin.data.network.RegisterApi
import com.qualaro.robin.kotlin.data.network.ShopifyAccountService
import com.qualaro.robin.kotlin.data.viewmodel.callApi
import com.qualaro.robin.kotlin.mvvm.model.request.RegisterCustomerRequest
import com.qualaro.utils.StoreUiHelper
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Customer sign-up: on Shopify (then signed in) or on the maker's server for other platforms,
 * the phone codes of the form, and the work done for the new customer.
 */
class RegisterViewModel(private val api: RegisterApi) : ViewModel() {

    /** Shopify sign-up; the callbacks run on the network thread. */
    fun register(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
        phone: String,
        onSuccess: (UserSession) -> Unit,
        onError: (Throwable) -> Unit
    ) = ShopifyAccountService.register(firstName, lastName, email, password, phone, onSuccess, onError)

    fun registerCustomer(customer: RegisterCustomerRequest, onSuccess: (ResponseBody) -> Unit, onError: (Throwable) -> Unit) =
        callApi({
            api.qualaroRegisterAsync(
                RegisterRequest(customer.storeId, customer.firstName, customer.lastName, customer.email, customer.password, customer.phone, "register")
            )
        }, onSuccess, onError)

    fun loadCountryCodes(onSuccess: (PhoneCodesResponse) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ api.getMobileCountryCodeApiAsync(AppConfig.APP_ID) }, onSuccess, onError)

    /** Reads the new customer's store credit balance (Rewardify or Flits) into the session. */
    fun initRewardify() {
        val user = UserSession.getCurrentUser() ?: return
        callApi({ api.getStoreCreditsApiAsync(AppConfig.APP_ID, StoreUiHelper.extractCustomerId(user.id)) }, { body ->
            val credits = JSONObject(body.use { it.string() })
            user.currentRewardPoints = credits.getString("current_points").toFloat()
        }, { it.printStackTrace() })
    }

    /** Tags the new customer on Shopify as a user of this app. */
    fun refreshState() {
        val user = UserSession.getCurrentUser() ?: return
        callApi({
            api.tagShopifyUserAsync(AppConfig.APP_ID, StoreUiHelper.extractCustomerId(user.id), user.email, AppConfig.QUALARO_VERSION)
        }, { it.close() }, { it.printStackTrace() })
    }
}

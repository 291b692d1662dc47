package com.qualaro.robin.kotlin.core.viewmodel

import androidx.lifecycle.ViewModel
import app.core.model.UserSession
import com.qualaro.robin.kotlin.core.model.requests.SocialLoginRequest
import com.qualaro.robin.kotlin.data.model.request.EmailLoginRequest
import com.qualaro.robin.kotlin.data.model.request.RegisterRequest
import com.qualaro.robin.kotlin.data.network.ShopifyAccountService
import com.qualaro.robin.kotlin.data.viewmodel.callApi
import com.qualaro.robin.kotlin.mvvm.repository.LoginRepository
import com.qualaro.utils.StoreUiHelper
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Customer login: on Shopify (password or, via the OTP screen, multipass) or on the maker's
 * server, the social sign-up, and the work done once a customer is signed in.
 */
class LoginViewModel(private val repository: LoginRepository) : ViewModel() {

    /** Shopify password login; the callbacks run on the network thread. */
    fun login(email: String, password: String, onSuccess: (UserSession) -> Unit, onError: (Throwable) -> Unit) =
        ShopifyAccountService.login(email, password, onSuccess, onError)

    fun loginWithRequest(request: EmailLoginRequest, onSuccess: (ResponseBody) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ repository.login(request) }, onSuccess, onError)

    fun loadCountries(onSuccess: (ResponseBody) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ repository.fetchCountries() }, onSuccess, onError)

    /** Signs up a customer met through Facebook or Google; "data" of the answer is the password. */
    fun register(request: RegisterRequest, onSuccess: (ResponseBody) -> Unit, onError: (Throwable) -> Unit) =
        callApi({ repository.socialLogin(SocialLoginRequest(request.firstName, request.lastName, request.email)) }, onSuccess, onError)

    /** The social SDK sessions are not kept once the customer is signed in to the store. */
    fun clearSession() = repository.signOutSocial()

    /** Tags the signed-in customer on Shopify as a user of this app. */
    fun onUserLoggedIn() {
        val user = UserSession.getCurrentUser() ?: return
        callApi({ repository.tagCustomer(StoreUiHelper.extractCustomerId(user.id), user.email) }, { it.close() }, { it.printStackTrace() })
    }

    /** Reads the customer's store credit balance (Rewardify or Flits) into the session. */
    fun syncLoyaltyData() {
        val user = UserSession.getCurrentUser() ?: return
        callApi({ repository.fetchStoreCredits(StoreUiHelper.extractCustomerId(user.id)) }, { body ->
            val credits = JSONObject(body.use { it.string() })
            user.currentRewardPoints = credits.getString("current_points").toFloat()
        }, { it.printStackTrace() })
    }

    fun checkRewardify() = syncLoyaltyData()
}

package com.qualaro.robin.kotlin.mvvm.repository

import android.content.Context
import app.core.model.AppConfig
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.qualaro.robin.kotlin.core.model.requests.QualaroLoginRequest
import com.qualaro.robin.kotlin.core.model.requests.SocialLoginRequest
import com.qualaro.robin.kotlin.data.network.LoginApi

/**
 * Customer sign-in on the maker's server: store login, social sign-up, country codes, store
 * credits and the customer's app tag.
 */
class LoginRepository private constructor(private val context: Context, private val api: LoginApi) {

    fun login(request: QualaroLoginRequest) = api.qualaroLoginAsync(request)

    fun socialLogin(request: SocialLoginRequest) = api.loginWithSocialAsync(AppConfig.APP_ID, request)

    fun fetchCountries() = api.getCountryListAsync(AppConfig.APP_ID)

    fun fetchStoreCredits(customerId: String) = api.getStoreCreditsApiAsync(AppConfig.APP_ID, customerId)

    fun tagCustomer(customerId: String, email: String) =
        api.tagShopifyUserAsync(AppConfig.APP_ID, customerId, email, AppConfig.QUALARO_VERSION)

    fun signOutSocial() = signOutSocial(context)

    companion object {
        fun create(context: Context, api: LoginApi) = LoginRepository(context.applicationContext, api)

        /**
         * Ends the Facebook and Google sessions used to sign in, so the next social login asks
         * for an account again. An SDK that was never set up is skipped.
         */
        fun signOutSocial(context: Context) {
            try {
                LoginManager.getInstance().logOut()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

/*
 * Supplies the OTP sign-in view model; create passes each LoginViewModel2 an OTPLoginApi service.
 */
package com.qualaro.robin.kotlin.mvvm.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.OTPLoginApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.core.viewmodel.LoginViewModel2

class LoginViewModelFactory2(context: Context) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Uses the separate OTP login Retrofit rather than createRetrofit; built once, on the first
     * create call.
     */
    private val api by lazy {
        RetrofitProvider.createOtpLoginRetrofit().create(OTPLoginApi::class.java)
    }

    /**
     * This always returns a LoginViewModel2, whatever modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return LoginViewModel2(api) as T
    }
}

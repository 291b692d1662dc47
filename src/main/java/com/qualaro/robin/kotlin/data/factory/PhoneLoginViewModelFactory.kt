/*
 * A ViewModelProvider factory that builds PhoneLoginViewModel with an OTPLoginApi, made from
 * createOtpLoginRetrofit rather than the createRetrofit the other factories use.
 */
package com.qualaro.robin.kotlin.data.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.OTPLoginApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.data.viewmodel.PhoneLoginViewModel

class PhoneLoginViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Built on the first create call, then reused by every later call on this same factory
     * instance.
     */
    private val api by lazy {
        RetrofitProvider.createOtpLoginRetrofit().create(OTPLoginApi::class.java)
    }

    /**
     * This always returns a PhoneLoginViewModel, whatever modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return PhoneLoginViewModel(api) as T
    }
}

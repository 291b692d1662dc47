/*
 * A ViewModelProvider factory that builds SplashViewModel and hands it a SplashApi made from
 * RetrofitProvider.createRetrofit.
 */
package com.qualaro.robin.kotlin.data.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.SplashApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.data.viewmodel.SplashViewModel

class SplashViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Built on the first create call, then reused by every later call on this same factory
     * instance.
     */
    private val api by lazy {
        RetrofitProvider.createRetrofit().create(SplashApi::class.java)
    }

    /**
     * This always returns a SplashViewModel, whatever modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return SplashViewModel(api) as T
    }
}

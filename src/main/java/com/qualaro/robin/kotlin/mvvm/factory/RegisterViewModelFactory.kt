/*
 * Supplies the registration view model; create hands each RegisterViewModel a RegisterApi service
 * built through RetrofitProvider.
 */
package com.qualaro.robin.kotlin.mvvm.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.RegisterApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.mvvm.viewmodel.RegisterViewModel

class RegisterViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Created on the first create call and shared by every view model this factory makes.
     */
    private val api by lazy {
        RetrofitProvider.createRetrofit().create(RegisterApi::class.java)
    }

    /**
     * This always returns a RegisterViewModel, whatever modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return RegisterViewModel(api) as T
    }
}

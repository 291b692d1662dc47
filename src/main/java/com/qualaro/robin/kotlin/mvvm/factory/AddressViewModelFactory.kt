/*
 * Supplies the address screens' view model; create hands each AddressViewModel a MyAddressApi
 * service built through RetrofitProvider.
 */
package com.qualaro.robin.kotlin.mvvm.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.MyAddressApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.data.viewmodel.AddressViewModel

class AddressViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Created on the first create call, then the same service goes to every view model this
     * factory makes.
     */
    private val api by lazy {
        RetrofitProvider.createRetrofit().create(MyAddressApi::class.java)
    }

    /**
     * This always returns a AddressViewModel, whatever modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AddressViewModel(api) as T
    }
}

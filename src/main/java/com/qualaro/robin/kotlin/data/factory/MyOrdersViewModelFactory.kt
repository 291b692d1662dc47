/*
 * A ViewModelProvider factory that builds MyOrdersViewModel and hands it a MyOrdersApi made from
 * RetrofitProvider.createRetrofit.
 */
package com.qualaro.robin.kotlin.data.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.MyOrdersApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.data.viewmodel.MyOrdersViewModel

class MyOrdersViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Built on the first create call, then reused by every later call on this same factory
     * instance.
     */
    private val api by lazy {
        RetrofitProvider.createRetrofit().create(MyOrdersApi::class.java)
    }

    /**
     * This always returns a MyOrdersViewModel, whatever modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return MyOrdersViewModel(api) as T
    }
}

/*
 * Supplies the re-order view model; create hands each ReOrderViewModel a ReOrderApi service built
 * through RetrofitProvider.
 */
package com.qualaro.robin.kotlin.mvvm.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.ReOrderApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.mvvm.viewmodel.ReOrderViewModel

class ProductViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Created on the first create call and shared by every view model this factory makes.
     */
    private val api by lazy {
        RetrofitProvider.createRetrofit().create(ReOrderApi::class.java)
    }

    /**
     * This always returns a ReOrderViewModel, whatever modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ReOrderViewModel(api) as T
    }
}

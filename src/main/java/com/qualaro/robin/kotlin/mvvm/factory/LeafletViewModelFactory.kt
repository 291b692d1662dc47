/*
 * Provides LeafletViewModel backed by a LeafletRepository made from the context and a Retrofit
 * LeafletApi. The repository, and with it the lazy API, is created when the factory is
 * constructed.
 */
package com.qualaro.robin.kotlin.mvvm.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.LeafletApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.mvvm.repository.LeafletRepository
import com.qualaro.robin.kotlin.data.viewmodel.LeafletViewModel

class LeafletViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    private val leafletApi by lazy {
        RetrofitProvider.createRetrofit().create(LeafletApi::class.java)
    }

    private val repository: LeafletRepository =
        LeafletRepository.create(context, leafletApi)

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Returns a new LeafletViewModel for any modelClass, so callers must ask for that class to
        // avoid a cast failure.
        return LeafletViewModel(repository) as T
    }


}

/*
 * Hands out LiveVideoViewModel instances backed by a LiveVideoRepository that holds the context
 * and a Retrofit LiveVideoApi. The repository is built once per factory, which triggers the lazy
 * API at construction.
 */
package com.qualaro.robin.kotlin.mvvm.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.LiveVideoApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.mvvm.repository.LiveVideoRepository
import com.qualaro.robin.kotlin.mvvm.viewmodel.LiveVideoViewModel

class LiveVideoViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    private val liveVideoApi by lazy {
        RetrofitProvider.createRetrofit().create(LiveVideoApi::class.java)
    }

    private val repository: LiveVideoRepository =
        LiveVideoRepository.create(context, liveVideoApi)

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Every call shares the same repository, and because modelClass is ignored, only a request
        // for LiveVideoViewModel casts safely.
        return LiveVideoViewModel(repository) as T
    }

}

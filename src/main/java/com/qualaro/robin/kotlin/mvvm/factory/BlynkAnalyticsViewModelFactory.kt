/*
 * Builds BlynkAnalyticsViewModel instances over a BlynkAnalyticsRepository made from the context
 * and a Retrofit BlynkAnalyticsApi. The repository initializer runs at construction, so the lazy
 * API is created then rather than on first use.
 */
package com.qualaro.robin.kotlin.mvvm.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.BlynkAnalyticsApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.mvvm.repository.BlynkAnalyticsRepository
import com.qualaro.robin.kotlin.mvvm.viewmodel.BlynkAnalyticsViewModel

class BlynkAnalyticsViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    private val blynkAnalyticsApi by lazy {
        RetrofitProvider.createRetrofit().create(BlynkAnalyticsApi::class.java)
    }

    private val repository: BlynkAnalyticsRepository =
        BlynkAnalyticsRepository.create(context, blynkAnalyticsApi)

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The unchecked cast means a request for any other ViewModel class fails with
        // ClassCastException where the result is used.
        return BlynkAnalyticsViewModel(repository) as T
    }

}

/*
 * Supplies the analytics ViewModel with a repository built from the context and a Retrofit
 * AppAnalyticsApi. The repository is created when the factory is constructed, which resolves the
 * lazy API then.
 */
package com.qualaro.robin.kotlin.mvvm.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.AppAnalyticsApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.mvvm.repository.AppAnalyticsRepository
import com.qualaro.robin.kotlin.data.viewmodel.AnalyticsViewModel

class AppAnalyticsViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    private val appAnalyticsApi by lazy {
        RetrofitProvider.createRetrofit().create(AppAnalyticsApi::class.java)
    }

    private val repository: AppAnalyticsRepository =
        AppAnalyticsRepository.create(context, appAnalyticsApi)

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Ignores modelClass; every call returns a new AnalyticsViewModel sharing this factory's
        // single repository.
        return AnalyticsViewModel(repository) as T
    }

}

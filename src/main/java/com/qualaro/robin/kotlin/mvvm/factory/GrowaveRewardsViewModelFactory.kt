/*
 * Creates GrowaveRewardsViewModel instances over a GrowaveRewardsRepository built from the context
 * and a Retrofit GrowaveRewardsApi. Building the repository in the initializer creates the lazy
 * API as soon as the factory exists.
 */
package com.qualaro.robin.kotlin.mvvm.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.GrowaveRewardsApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.mvvm.repository.GrowaveRewardsRepository
import com.qualaro.robin.kotlin.data.viewmodel.GrowaveRewardsViewModel

class GrowaveRewardsViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    private val growaveRewardsApi by lazy {
        RetrofitProvider.createRetrofit().create(GrowaveRewardsApi::class.java)
    }

    private val repository: GrowaveRewardsRepository =
        GrowaveRewardsRepository.create(context, growaveRewardsApi)

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // All ViewModels from one factory share its repository; the cast to T is unchecked and
        // ignores modelClass.
        return GrowaveRewardsViewModel(repository) as T
    }
}

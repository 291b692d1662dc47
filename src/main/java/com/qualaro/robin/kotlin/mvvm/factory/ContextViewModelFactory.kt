package com.qualaro.robin.kotlin.mvvm.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.ClientApi
import com.qualaro.robin.kotlin.data.network.PreviewApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.data.viewmodel.PreviewViewModel
import com.qualaro.robin.kotlin.mvvm.repository.ClientRepository

/**
 * Builds the preview screens' view model, which also needs the context for the app history.
 */
class ContextViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    private val retrofit by lazy { RetrofitProvider.createRetrofit() }

    private val repository: ClientRepository =
        ClientRepository.create(context, retrofit.create(ClientApi::class.java))

    /**
     * This always returns a PreviewViewModel, whatever modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return PreviewViewModel(retrofit.create(PreviewApi::class.java), repository) as T
    }
}

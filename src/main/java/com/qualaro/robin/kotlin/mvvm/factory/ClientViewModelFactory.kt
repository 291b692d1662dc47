/*
 * Produces ClientViewModel instances backed by a ClientRepository that takes the context and a
 * Retrofit ClientApi. The repository is made once per factory, at construction time.
 */
package com.qualaro.robin.kotlin.mvvm.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.ClientApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.mvvm.repository.ClientRepository
import com.qualaro.robin.kotlin.data.viewmodel.ClientViewModel

class ClientViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    private val clientApi by lazy {
        RetrofitProvider.createRetrofit().create(ClientApi::class.java)
    }

    private val repository: ClientRepository =
        ClientRepository.create(context, clientApi)

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is not checked, so only a request for ClientViewModel gets the type it asked
        // for.
        return ClientViewModel(repository) as T
    }

}

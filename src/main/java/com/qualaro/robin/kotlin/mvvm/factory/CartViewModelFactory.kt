/*
 * Wires CartViewModel to a CartRepository built from the context and a Retrofit CartApi.
 * Constructing the factory builds the repository and, through it, the lazy API at once.
 */
package com.qualaro.robin.kotlin.mvvm.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.CartApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.mvvm.repository.CartRepository
import com.qualaro.robin.kotlin.data.viewmodel.CartViewModel

class CartViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    private val cartApi by lazy {
        RetrofitProvider.createRetrofit().create(CartApi::class.java)
    }

    private val repository: CartRepository =
        CartRepository.create(context, cartApi)

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Each call returns a fresh CartViewModel that shares this factory's one repository,
        // whatever modelClass is asked for.
        return CartViewModel(repository) as T
    }


}

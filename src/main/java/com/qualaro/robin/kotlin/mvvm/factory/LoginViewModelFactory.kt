/*
 * Builds LoginViewModel over a LoginRepository created from the context and a Retrofit LoginApi.
 * That repository, and the lazy API it needs, are made once when the factory is constructed.
 */
package com.qualaro.robin.kotlin.mvvm.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.LoginApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.mvvm.repository.LoginRepository
import com.qualaro.robin.kotlin.core.viewmodel.LoginViewModel

class LoginViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    private val loginApi by lazy {
        RetrofitProvider.createRetrofit().create(LoginApi::class.java)
    }

    private val repository: LoginRepository =
        LoginRepository.create(context, loginApi)

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored, and each new LoginViewModel reuses this factory's repository.
        return LoginViewModel(repository) as T
    }

}

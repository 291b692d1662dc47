/*
 * A ViewModelProvider factory that builds NotificationViewModel and hands it a NotificationApi
 * made from RetrofitProvider.createRetrofit.
 */
package com.qualaro.robin.kotlin.data.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.NotificationApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.data.viewmodel.NotificationViewModel

class NotificationViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Built on the first create call, then reused by every later call on this same factory
     * instance.
     */
    private val api by lazy {
        RetrofitProvider.createRetrofit().create(NotificationApi::class.java)
    }

    /**
     * This always returns a NotificationViewModel, whatever modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return NotificationViewModel(api) as T
    }
}

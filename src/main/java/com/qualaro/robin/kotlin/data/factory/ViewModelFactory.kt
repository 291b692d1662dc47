/*
 * A ViewModelProvider factory that builds AskQuestionViewModel and hands it a ProductDetailApi
 * made from RetrofitProvider.createRetrofit.
 */
package com.qualaro.robin.kotlin.data.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.ProductDetailApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.data.viewmodel.AskQuestionViewModel

class ViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Built on the first create call, then reused by every later call on this same factory
     * instance.
     */
    private val api by lazy {
        RetrofitProvider.createRetrofit().create(ProductDetailApi::class.java)
    }

    /**
     * This always returns a AskQuestionViewModel, whatever modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AskQuestionViewModel(api) as T
    }
}

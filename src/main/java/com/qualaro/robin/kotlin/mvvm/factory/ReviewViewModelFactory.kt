/*
 * Supplies the product review view model; create hands each ReviewViewModel a ProductReviewApi
 * service built through RetrofitProvider.
 */
package com.qualaro.robin.kotlin.mvvm.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.data.network.ProductReviewApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.data.viewmodel.ReviewViewModel

class ReviewViewModelFactory(context: Context) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Created on the first create call and shared by every view model this factory makes.
     */
    private val api by lazy {
        RetrofitProvider.createRetrofit().create(ProductReviewApi::class.java)
    }

    /**
     * This always returns a ReviewViewModel, whatever modelClass asks for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ReviewViewModel(api) as T
    }
}

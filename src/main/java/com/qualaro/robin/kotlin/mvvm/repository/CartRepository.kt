/*
 * Forwards the stacked discount code check for an app to CartApi and hands back that call's result
 * unchanged.
 */
package com.qualaro.robin.kotlin.mvvm.repository

import android.content.Context
import com.qualaro.robin.kotlin.core.model.requests.Cart.StackDiscountRequest
import com.qualaro.robin.kotlin.data.network.CartApi

/**
 * Cart checks made on the maker's server: stacked discount codes.
 */
class CartRepository private constructor(private val api: CartApi) {

    fun applyStackDiscounts(appId: String, request: StackDiscountRequest) = api.validateStackDiscountCoupon(appId, request)

    companion object {
        // context is taken but never stored.
        fun create(context: Context, api: CartApi) = CartRepository(api)
    }
}

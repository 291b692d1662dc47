package com.qualaro.robin.kotlin.repository

import com.qualaro.robin.kotlin.address.ShippingRateRepository
import com.qualaro.robin.network.ApiCallback

/**
 * The order a completed checkout became.
 */
object OrderRepository {

    /** Answers with the Shopify order's id; an error while the checkout has no order. */
    fun fetchOrderStatus(checkoutId: String, callback: ApiCallback<String>) {
        ShippingRateRepository.queryCheckout(checkoutId, { c -> c.order { it.name() } }, { callback.onError(it) }) { checkout ->
            val order = checkout.order
            if (order == null) callback.onError("Order not placed yet") else callback.onSuccess(order.id.toString())
        }
    }
}

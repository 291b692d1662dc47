package com.qualaro.robin.kotlin.address

import android.os.Handler
import android.os.Looper
import app.store.model.ShippingRate
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.network.ApiCallback
import com.shopify.buy3.GraphCallResult
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID

/**
 * What Shopify says about a checkout after the fact: the shipping rates it offers (worked out by
 * Shopify in the background, so asked again until ready) and whether it was completed.
 */
object ShippingRateRepository {

    private const val MAX_ATTEMPTS = 10
    private const val RETRY_DELAY_MS = 1000L

    /** An empty list when Shopify has no rates, or none are ready after the last attempt. */
    fun getShippingRates(checkoutId: String, callback: ApiCallback<List<ShippingRate>>) = getShippingRates(checkoutId, callback, 1)

    private fun getShippingRates(checkoutId: String, callback: ApiCallback<List<ShippingRate>>, attempt: Int) {
        queryCheckout(checkoutId, { c -> c.availableShippingRates { r -> r.ready().shippingRates { it.handle().title().priceV2 { p -> p.amount() } } } }, {
            callback.onError(it)
        }) { checkout ->
            val rates = checkout.availableShippingRates
            when {
                rates != null && rates.ready -> callback.onSuccess(
                    rates.shippingRates.orEmpty().map { ShippingRate(it.handle, it.title, it.priceV2.amount.toFloat()) })
                attempt < MAX_ATTEMPTS -> Handler(Looper.getMainLooper())
                    .postDelayed({ getShippingRates(checkoutId, callback, attempt + 1) }, RETRY_DELAY_MS)
                else -> callback.onSuccess(emptyList())
            }
        }
    }

    /** Answers with the checkout's id once the customer has completed it in the browser. */
    fun fetchShippingRates(checkoutId: String, callback: ApiCallback<String>) {
        queryCheckout(checkoutId, { it.completedAt() }, { callback.onError(it) }) { checkout ->
            if (checkout.completedAt != null) callback.onSuccess(checkout.id.toString())
            else callback.onError("Checkout is not completed")
        }
    }

    internal fun queryCheckout(
        checkoutId: String,
        select: (Storefront.CheckoutQuery) -> Unit,
        onError: (String) -> Unit,
        onCheckout: (Storefront.Checkout) -> Unit
    ) {
        if (checkoutId.isEmpty()) return onError("generic")
        MyApplicationKt.getOrCreateGraphClient().queryGraph(Storefront.query { q ->
            q.node(ID(checkoutId)) { n -> n.onCheckout { select(it) } }
        }).enqueue { result ->
            val checkout = (result as? GraphCallResult.Success)?.response?.data?.node as? Storefront.Checkout
            if (checkout == null) onError("generic") else onCheckout(checkout)
        }
    }
}

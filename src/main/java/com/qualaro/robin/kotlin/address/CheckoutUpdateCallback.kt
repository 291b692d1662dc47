/*
 * Handles the result of a checkout line-items replace mutation and reports it to an
 * ApiCallback<Order>. On a clean success it copies the checkout's id, web URL and note into the
 * current order held by AppState, saves the id and URL to PrefsStore, then passes that order to
 * onSuccess. GraphQL errors, user errors and thrown exceptions are turned into onError messages,
 * while transport failures go to CheckoutActions.handleCheckoutError. The instance is itself a
 * function, so it can be passed wherever a result lambda is expected.
 */
package com.qualaro.robin.kotlin.address

import com.shopify.buy3.GraphCallResult
import com.shopify.buy3.Storefront
import com.qualaro.robin.network.ApiCallback
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import model.AppState
import model.Order

/**
 * Implements the function type directly, so invoking the object with a result is its whole entry
 * point.
 */
class CheckoutUpdateCallback(private val callback: ApiCallback<Order>) :
        ((GraphCallResult<out Storefront.Mutation>) -> Unit) {
    override fun invoke(response: GraphCallResult<out Storefront.Mutation>) {
        handleResult(response)
    }

    private fun handleResult(response: GraphCallResult<out Storefront.Mutation>) {
        when (response) {
            is GraphCallResult.Success -> {
                try {
                    // Top-level GraphQL errors are checked first, and the mutation's user errors
                    // are only read when the response itself has none.
                    if (!response.response.hasErrors) {
                        val userErrors: List<Any?>? =
                            (response.response.data as Storefront.Mutation).checkoutLineItemsReplace.userErrors
                        // A null or empty userErrors list counts as success. Any entry at all logs
                        // the whole response data and fails with the address-and-email message.
                        if (userErrors == null || userErrors.isEmpty()) {
                            val checkout: Storefront.Checkout =
                                (response.response.data as Storefront.Mutation).checkoutLineItemsReplace.checkout
                            AppState.getCurrentOrder().checkoutID = checkout.id.toString()
                            AppState.getCurrentOrder().shopifyCheckoutURL = checkout.webUrl
                            // The note is copied only when it is present and is not the literal
                            // text "null". Otherwise the note already on the order is kept.
                            if (checkout.note != null && checkout.note != "null") {
                                AppState.getCurrentOrder().note = checkout.note
                            }
                            // Saving is best effort: a storage exception is printed, and the
                            // callback still reports success with the already updated order.
                            try {
                                PrefsStore.putString("CHECKOUT_ID", checkout.id.toString())
                                PrefsStore.putString("CHECKOUT_URL", checkout.webUrl.toString())
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            callback.onSuccess(AppState.getCurrentOrder())
                        } else {
                            MyApplicationKt.logThrowable(Throwable(response.response.data.toString()), true)
                            callback.onError("Error while updating Checkout with Address & Email")
                        }
                    } else {
                        try {
                            val errors = response.response.errors
                            MyApplicationKt.logThrowable(Throwable(errors.toString()), true)
                            if (errors.isNotEmpty()) {
                                // Only the first error's message is checked. Timeout and
                                // rate-limit messages both become "Connection lost", a
                                // completed-checkout message is passed on as is, and anything else
                                // becomes "generic".
                                if (errors[0].message() == "Timeout") {
                                    callback.onError("Connection lost")
                                    return
                                }
                                if (errors[0].message() == "Too many requests. Please try again in a few seconds") {
                                    callback.onError("Connection lost")
                                    return
                                }
                                if (errors[0].message().contains("Checkout is already completed")) {
                                    callback.onError("Checkout is already completed")
                                    return
                                }
                                callback.onError("generic")
                                return
                            }
                        } catch (e: Exception) {
                            MyApplicationKt.logThrowable(Throwable(e.toString()), true)
                            return
                        }
                    }
                } catch (e: Exception) {
                    // Any exception in the success branch, such as a failed cast of the response
                    // data, is reported and then sent on as the address-and-email error.
                    MyApplicationKt.reportException(e, true)
                    e.printStackTrace()
                    callback.onError("Error while updating Checkout with Address & Email")
                }
            }
            is GraphCallResult.Failure -> {
                try {
                    // Failures are handed to CheckoutActions. If that handler throws, the caller
                    // still gets a "generic" error.
                    CheckoutActions.handleCheckoutError(response.error, callback)
                } catch (e: Exception) {
                    callback.onError("generic")
                }
            }
        }
    }
}

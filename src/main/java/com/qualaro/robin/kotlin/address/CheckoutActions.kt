/*
 * The public calls build Storefront mutations or a node query, all selecting the same checkout
 * fields through selectCheckout. Mutations go through mutate, which maps transport and GraphQL
 * errors to the fixed texts. The per-call lambda then passes the payload's checkout and user
 * errors to answer. answer either reports the first error or copies the checkout onto the order
 * with fillOrder, which also writes the checkout's id and web URL to PrefsStore. createOrderWithId
 * must finish its address and e-mail update before replaceLineItems runs, and applyCouponCodes
 * chains its codes so each starts only after the one before succeeds.
 */
package com.qualaro.robin.kotlin.address

import app.core.model.Address
import app.core.model.UserSession
import app.store.model.ShippingRate
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import com.qualaro.robin.network.ApiCallback
import com.shopify.buy3.GraphCallResult
import com.shopify.buy3.GraphError
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID
import java.io.IOException
import model.AppState
import model.Order

/**
 * The Shopify checkout behind the order summary: creating it from the order's lines, loading a
 * stored one again, discount codes and the shipping line. Every call answers on the network
 * thread with the order filled from the checkout, or with an error text: "Connection lost",
 * "generic", "Checkout is already completed", "invalid_coupon" or Shopify's own message.
 */
object CheckoutActions {

    /**
     * Only lines with an optionString go in. Each custom attribute becomes a key and value pair,
     * with a missing value read as optString's empty string.
     */
    fun createCheckoutOrder(order: Order, callback: ApiCallback<Order>) {
        val input = Storefront.CheckoutCreateInput()
            .setLineItems(lineItems(order))
            .setCustomAttributes(order.customAttributes.keys().asSequence()
                .map { Storefront.AttributeInput(it, order.customAttributes.optString(it)) }.toList())
        // The e-mail and address are set only when present: an empty e-mail, or an address without
        // address1, is left out rather than sent.
        UserSession.getCurrentUser()?.email?.takeIf { it.isNotEmpty() }?.let { input.setEmail(it) }
        order.note?.let { input.setNote(it) }
        if (order.shippingAddress.address1.isNotEmpty()) input.setShippingAddress(AddressApi.toInput(order.shippingAddress))
        mutate(Storefront.mutation { m ->
            m.checkoutCreate(input) { p -> p.checkout { selectCheckout(it) }.checkoutUserErrors { it.field().message() } }
        }, callback) { data ->
            val payload = data.checkoutCreate
            // With no user errors but no checkout, the answer is "generic".
            answer(order, payload.checkout, payload.checkoutUserErrors.map { it.message }, "generic", callback)
        }
    }

    /**
     * Puts the order's address and the customer's e-mail (as a new checkout gets them at creation:
     * its shipping rates and the web checkout need them) and then its lines into the stored
     * checkout checkoutId.
     */
    fun createOrderWithId(order: Order, checkoutId: String, callback: ApiCallback<Order>) {
        // The e-mail counts only when non-empty, and the address only when address1 is filled,
        // matching what createCheckoutOrder sends.
        val email = UserSession.getCurrentUser()?.email?.takeIf { it.isNotEmpty() }
        val hasAddress = order.shippingAddress.address1.isNotEmpty()
        // With neither an address nor an e-mail there is nothing to update, so the lines are
        // replaced at once.
        if (!hasAddress && email == null) return replaceLineItems(order, checkoutId, callback)
        // When both are present, the two updates go in one request.
        mutate(Storefront.mutation { m ->
            if (hasAddress) m.checkoutShippingAddressUpdateV2(AddressApi.toInput(order.shippingAddress), ID(checkoutId)) { p ->
                p.checkout { selectCheckout(it) }.checkoutUserErrors { it.field().message() }
            }
            if (email != null) m.checkoutEmailUpdateV2(ID(checkoutId), email) { p ->
                p.checkout { selectCheckout(it) }.checkoutUserErrors { it.field().message() }
            }
        }, callback) { data ->
            val errors = listOfNotNull<Storefront.CheckoutPayload>(data.checkoutShippingAddressUpdateV2, data.checkoutEmailUpdateV2)
                .flatMap { it.checkoutUserErrors }
            // The user errors of both updates are pooled and the first one answers. The lines are
            // replaced only when there are none, so a refused address stops the chain before the
            // lines change.
            if (errors.isNotEmpty()) callback.onError(errors[0].message ?: "generic") else replaceLineItems(order, checkoutId, callback)
        }
    }

    /**
     * The answered checkout fills AppState's current order, not the order passed in, which here
     * only supplies the lines. The raw result then goes to CheckoutUpdateCallback whether it
     * succeeded or not.
     */
    private fun replaceLineItems(order: Order, checkoutId: String, callback: ApiCallback<Order>) {
        val update = CheckoutUpdateCallback(callback)
        MyApplicationKt.getOrCreateGraphClient().mutateGraph(Storefront.mutation { m ->
            m.checkoutLineItemsReplace(lineItems(order), ID(checkoutId)) { p ->
                p.checkout { selectCheckout(it) }.userErrors { it.field().message() }
            }
        }).enqueue { result ->
            if (result is GraphCallResult.Success && !result.response.hasErrors) {
                result.response.data?.checkoutLineItemsReplace?.checkout?.let { fillOrder(AppState.getCurrentOrder(), it) }
            }
            update(result)
        }
    }

    /** Reads the stored checkout checkoutId into order, as the splash does for a kept cart. */
    fun loadCheckout(order: Order, checkoutId: String, callback: ApiCallback<Order>) {
        MyApplicationKt.getOrCreateGraphClient().queryGraph(Storefront.query { q ->
            q.node(ID(checkoutId)) { n -> n.onCheckout { selectCheckout(it) } }
        }).enqueue { result ->
            when (result) {
                is GraphCallResult.Success -> {
                    // A node that isn't a checkout, or no node for the id, answers "generic".
                    val checkout = result.response.data?.node as? Storefront.Checkout
                    when {
                        checkout == null -> callback.onError("generic")
                        // A completed checkout, one with completedAt set, answers an error instead
                        // of filling the order.
                        checkout.completedAt != null -> callback.onError("Checkout is already completed")
                        else -> answer(order, checkout, emptyList(), "generic", callback)
                    }
                }
                is GraphCallResult.Failure -> handleCheckoutError(result.error, callback)
            }
        }
    }

    /** A refused code answers with Shopify's message; "" when Shopify gives none. */
    fun applyCouponCode(couponCode: String, order: Order, callback: ApiCallback<Order>) {
        mutate(Storefront.mutation { m ->
            m.checkoutDiscountCodeApplyV2(couponCode, ID(order.checkoutID)) { p ->
                p.checkout { selectCheckout(it) }.checkoutUserErrors { it.field().message() }
            }
        }, callback) { data ->
            val payload = data.checkoutDiscountCodeApplyV2
            // Null messages become empty strings, and the fallback is empty too, so a refused code
            // can answer an empty text.
            answer(order, payload.checkout, payload.checkoutUserErrors.map { it.message ?: "" }, "", callback)
        }
    }

    /** Applies the codes one after the other and answers with the last result. */
    fun applyCouponCodes(couponCodes: List<*>, order: Order, callback: ApiCallback<Order>) {
        // An empty list answers success with the order untouched and sends nothing. Each element
        // is sent as its toString.
        val code = couponCodes.firstOrNull()?.toString() ?: return callback.onSuccess(order)
        applyCouponCode(code, order, object : ApiCallback<Order> {
            // For ["A", "B"], A is applied, its result order carries into the call for ["B"], and
            // B's result answers. An error on A answers at once, and B is never tried.
            override fun onSuccess(result: Order) =
                if (couponCodes.size > 1) applyCouponCodes(couponCodes.drop(1), result, callback) else callback.onSuccess(result)

            override fun onError(errorMessage: String) = callback.onError(errorMessage)
        })
    }

    /**
     * Both removals send the same mutation, which clears the checkout's discount code by checkout
     * ID alone.
     */
    fun removeManualCoupon(order: Order, callback: ApiCallback<Order>) = removeCoupon(order, callback)

    fun removeAutoCoupon(order: Order, callback: ApiCallback<Order>) = removeCoupon(order, callback)

    private fun removeCoupon(order: Order, callback: ApiCallback<Order>) {
        mutate(Storefront.mutation { m ->
            m.checkoutDiscountCodeRemove(ID(order.checkoutID)) { p ->
                p.checkout { selectCheckout(it) }.checkoutUserErrors { it.field().message() }
            }
        }, callback) { data ->
            val payload = data.checkoutDiscountCodeRemove
            // A removal that returns neither a checkout nor errors answers "invalid_coupon".
            answer(order, payload.checkout, payload.checkoutUserErrors.map { it.message }, "invalid_coupon", callback)
        }
    }

    /** Chooses the rate with handle; the answered order keeps shippingRates. */
    fun updateShippingRate(checkoutId: String, shippingRates: List<ShippingRate>, handle: String, callback: ApiCallback<Order>) {
        // The order filled and answered is AppState's current one. checkoutId is given separately
        // and is not read from it.
        val order = AppState.getCurrentOrder()
        mutate(Storefront.mutation { m ->
            m.checkoutShippingLineUpdate(ID(checkoutId), handle) { p ->
                p.checkout { selectCheckout(it) }.checkoutUserErrors { it.field().message() }
            }
        }, callback) { data ->
            order.shippingRates = shippingRates
            val payload = data.checkoutShippingLineUpdate
            answer(order, payload.checkout, payload.checkoutUserErrors.map { it.message }, "generic", callback)
        }
    }

    /** A transport failure: lost connection or anything else. */
    fun handleCheckoutError(error: GraphError, callback: ApiCallback<Order>) {
        MyApplicationKt.logThrowable(error, true)
        // Every failure is logged first. Only an IOException cause counts as a lost connection.
        callback.onError(if (error.cause is IOException) "Connection lost" else "generic")
    }

    /**
     * Selects what fillOrder and loadCheckout read: the web URL, note, completedAt, tax mode, the
     * four amounts, and the shipping line's handle and price.
     */
    internal fun selectCheckout(c: Storefront.CheckoutQuery) {
        c.webUrl().note().completedAt().taxesIncluded()
            .lineItemsSubtotalPrice { it.amount() }
            .subtotalPriceV2 { it.amount() }
            .totalTaxV2 { it.amount() }
            .totalPriceV2 { it.amount() }
            .shippingLine { s -> s.handle().priceV2 { it.amount() } }
    }

    /** Copies the checkout's id, URL, note and money onto order and keeps the id for later starts. */
    internal fun fillOrder(order: Order, checkout: Storefront.Checkout) {
        order.checkoutID = checkout.id.toString()
        order.shopifyCheckoutURL = checkout.webUrl
        // A note equal to the text "null" is skipped along with a real null, leaving the order's
        // note as it was.
        if (checkout.note != null && checkout.note != "null") order.note = checkout.note
        // before discounts: the summary works out the coupon's part from the totals
        order.cartTotal = checkout.lineItemsSubtotalPrice.amount.toFloat()
        order.tax = checkout.totalTaxV2.amount.toFloat()
        order.totalPrice = checkout.totalPriceV2.amount.toFloat()
        order.inclusiveTax = checkout.taxesIncluded
        // Without a shipping line, the order keeps its earlier shippingRate.
        checkout.shippingLine?.let { order.shippingRate = it.priceV2.amount.toFloat() }
        // Each fill overwrites CHECKOUT_ID and CHECKOUT_URL with this checkout's values.
        PrefsStore.put("CHECKOUT_ID", order.checkoutID)
        PrefsStore.put("CHECKOUT_URL", order.shopifyCheckoutURL)
    }

    /**
     * Any user error or a missing checkout fails. ["Code expired"] answers "Code expired", an
     * empty list with no checkout answers the fallback, and a first error of null also falls back.
     */
    private fun answer(order: Order, checkout: Storefront.Checkout?, userErrors: List<String?>, fallback: String, callback: ApiCallback<Order>) {
        if (userErrors.isNotEmpty() || checkout == null) {
            callback.onError(userErrors.firstOrNull() ?: fallback)
        } else {
            fillOrder(order, checkout)
            callback.onSuccess(order)
        }
    }

    /**
     * optionString is used as the variant id. A line without one is dropped, so the checkout can
     * hold fewer lines than the order.
     */
    private fun lineItems(order: Order) = order.orderedItems
        .filter { it.optionString.isNotEmpty() }
        .map { Storefront.CheckoutLineItemInput(it.quantity, ID(it.optionString)) }

    /** Runs a checkout mutation; GraphQL errors map as in CheckoutUpdateCallback. */
    private fun mutate(query: Storefront.MutationQuery, callback: ApiCallback<Order>, onData: (Storefront.Mutation) -> Unit) {
        MyApplicationKt.getOrCreateGraphClient().mutateGraph(query).enqueue { result ->
            when (result) {
                is GraphCallResult.Success -> try {
                    val errors = result.response.errors
                    if (result.response.hasErrors) {
                        // Only the first GraphQL error is looked at. "Timeout", or a message
                        // starting with "Too many requests", becomes "Connection lost". A message
                        // containing the completed text keeps that text, and any other becomes
                        // "generic".
                        val message = errors.firstOrNull()?.message() ?: ""
                        callback.onError(
                            when {
                                message == "Timeout" || message.startsWith("Too many requests") -> "Connection lost"
                                message.contains("Checkout is already completed") -> "Checkout is already completed"
                                else -> "generic"
                            }
                        )
                    } else {
                        // onData runs inside the try, so any exception from it, including one
                        // thrown by the callback it calls, is reported and answered with
                        // "generic".
                        onData(result.response.data!!)
                    }
                } catch (e: Exception) {
                    MyApplicationKt.reportException(e, true)
                    callback.onError("generic")
                }
                is GraphCallResult.Failure -> handleCheckoutError(result.error, callback)
            }
        }
    }
}

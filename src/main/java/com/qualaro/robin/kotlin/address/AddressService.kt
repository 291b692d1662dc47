package com.qualaro.robin.kotlin.address

import app.core.model.UserSession
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.data.network.ShopifyAccountService
import com.qualaro.robin.network.ApiCallback
import com.shopify.buy3.GraphCallResult
import com.shopify.buy3.Storefront
import model.AppState

/**
 * Account work around addresses: the order's address after login, the name given at a guest
 * checkout, and the password reset e-mail. The callbacks run on the network thread.
 */
object AddressService {

    /** An order without a shipping address takes the customer's default address. */
    fun onUserLoggedIn() {
        val user = UserSession.getCurrentUser() ?: return
        val order = AppState.getCurrentOrder()
        if (order.shippingAddress.addressID.isEmpty()) user.defaultAddress?.let { order.shippingAddress = it }
    }

    /** Stores the name typed with a guest's first address on the customer. */
    fun saveGuestName(firstName: String, lastName: String, callback: ApiCallback<Boolean>) {
        val user = UserSession.getCurrentUser() ?: return callback.onError("generic")
        val input = Storefront.CustomerUpdateInput().setFirstName(firstName).setLastName(lastName)
        MyApplicationKt.getOrCreateGraphClient().mutateGraph(Storefront.mutation { m ->
            m.customerUpdate(user.accessToken, input) { p -> p.customer { it.firstName().lastName() }.customerUserErrors { it.field().message() } }
        }).enqueue { result ->
            val errors = (result as? GraphCallResult.Success)?.response?.takeIf { !it.hasErrors }?.data?.customerUpdate?.customerUserErrors
            if (errors == null || errors.isNotEmpty()) {
                callback.onError(errors?.firstOrNull()?.message ?: "generic")
            } else {
                user.firstName = firstName
                user.lastName = lastName
                callback.onSuccess(true)
            }
        }
    }

    /** Errors are the reset limit text, "generic", or the failure's message. */
    fun resetPassword(email: String, callback: ApiCallback<Boolean>) =
        ShopifyAccountService.resetPassword(email, { callback.onSuccess(true) }, { callback.onError(it) })
}

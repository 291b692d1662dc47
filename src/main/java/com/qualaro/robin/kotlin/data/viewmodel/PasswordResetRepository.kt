package com.qualaro.robin.kotlin.data.viewmodel

import com.qualaro.robin.kotlin.data.network.ShopifyAccountService

/**
 * Asks Shopify to e-mail the customer a password reset link. onError gets the reset limit text,
 * "generic", or the failure's message; the callbacks run on the network thread.
 */
class PasswordResetRepository {

    fun requestReset(email: String, onSuccess: () -> Unit, onError: (String) -> Unit) =
        ShopifyAccountService.resetPassword(email, { onSuccess() }, onError)
}

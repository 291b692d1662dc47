package com.qualaro.robin.kotlin.mvvm.model.request

/**
 * Sign-up on a store that is not on Shopify; storeId is the app id.
 */
data class RegisterCustomerRequest(
    val email: String,
    val password: String,
    val storeId: String,
    val firstName: String,
    val lastName: String,
    val phone: String
)

package com.qualaro.robin.kotlin.data.model.request.stackdiscount

/**
 * One cart line for the stacked discount check. Amounts are whole currency units.
 */
data class StackDiscountItem(
    val totalAmount: Int,
    val totalMrpAmount: Int,
    val price: Int,
    val productId: String,
    val quantity: Int,
    val finalAmount: Int,
    val customAttributes: Any?
)

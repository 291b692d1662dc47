/*
 * The stacked discount check body: its StackDiscountItem lines and an Int total.
 */
package com.qualaro.robin.kotlin.data.model.request.stackdiscount

data class StackDiscountPayload(
    val items: List<StackDiscountItem>,
    val total: Int
)

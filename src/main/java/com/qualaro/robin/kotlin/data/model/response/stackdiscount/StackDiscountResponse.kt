package com.qualaro.robin.kotlin.data.model.response.stackdiscount

/**
 * The cart totals once the coupon codes and the automatic discounts are applied, and the checkout
 * URL carrying them.
 */
data class StackDiscountResponse(
    val status: String = "",
    val data: Data? = null
) {
    data class Data(
        val errorMessage: String? = null,
        val appliedDiscounts: List<String>? = null,
        val automaticDiscounts: List<String>? = null,
        val subtotalValue: Double? = null,
        val discountValue: Double? = null,
        val totalValue: Double? = null,
        val checkoutUrl: String? = null
    )
}

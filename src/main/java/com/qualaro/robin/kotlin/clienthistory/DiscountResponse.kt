package com.qualaro.robin.kotlin.clienthistory

/**
 * Result of earning or redeeming reward points: the points earned, or the discount code of a
 * redeemed reward.
 */
data class DiscountResponse(
    val status: String? = null,
    val data: Discount? = null
) {
    data class Discount(
        val discountCode: String? = null,
        val earnedPoints: Int? = null
    )
}

package com.qualaro.robin.kotlin.clienthistory

/**
 * A reward the customer can redeem for points; discountCode is set once it is redeemed.
 */
data class Reward(
    val id: Int = 0,
    val title: String? = null,
    val points: Int = 0,
    var discountCode: String? = null
)

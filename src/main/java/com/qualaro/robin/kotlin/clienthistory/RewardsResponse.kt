package com.qualaro.robin.kotlin.clienthistory

/**
 * The customer's redeemable rewards and point balance.
 */
data class RewardsResponse(
    val status: String? = null,
    val rewards: List<Reward> = ArrayList(),
    val totalPoints: Double = 0.0
)

package com.qualaro.robin.kotlin.core.model.clienthistory

/**
 * The ways a customer can earn reward points. A rule with source "birthday" is claimed with a
 * birth date; the others are referral rules.
 */
data class EarnRulesResponse(
    val status: String? = null,
    val data: List<EarnRule> = ArrayList()
) {
    data class EarnRule(
        val title: String? = null,
        val points: Int = 0,
        val source: String? = null,
        val refer_title: String? = null,
        val refer_description: String? = null,
        val referal_link: String? = null,
        val refer_sender_val: String? = null,
        val refer_receiver_val: String? = null
    )
}

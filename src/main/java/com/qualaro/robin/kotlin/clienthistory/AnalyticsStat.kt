package com.qualaro.robin.kotlin.clienthistory

/**
 * A titled figure on the merchant's event analytics page.
 */
data class AnalyticsStat(
    val title: String,
    val value: String
)

package com.qualaro.robin.kotlin.clienthistory

/**
 * One row of a product analytics tab. The viewed tab fills label and handle with their counts;
 * the other tabs fill key and doc_count.
 */
data class AnalyticsProductItem(
    val key: String,
    val doc_count: Int,
    val label: String,
    val label_doc_count: Int,
    val handle: String,
    val handle_doc_count: Int
) : java.io.Serializable

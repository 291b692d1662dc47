/*
 * The store's analytics figures, grouped as a funnel of four counts and ranked product lists.
 * Every field has a default, so AppAnalyticsData() built without arguments holds zeros, empty
 * strings and empty lists. Only total_sales_from_campaign is a var and can be changed after the
 * object is built.
 */
package com.qualaro.robin.kotlin.clienthistory

/**
 * The store's analytics (GET /api/v4/analytics/fetchAll), with the server's snake_case keys.
 */
data class AppAnalyticsData(
    val data: Data = Data()
) {
    /**
     * The headline figures; total_orders and the money values are Double, while the other counts
     * are Int.
     */
    data class Data(
        val currency_format: String = "",
        var total_sales_from_campaign: Int = 0,
        val mobile_session_count: Int = 0,
        val total_wishlist_count: Int = 0,
        val total_orders: Double = 0.0,
        val total_sales: Double = 0.0,
        val average_order_value: Double = 0.0,
        val total_installs: Int = 0,
        val app_funnel: AppFunnel = AppFunnel(),
        val most_visited_products: List<VisitedProduct> = ArrayList(),
        val most_favorite_product: List<KeyCount> = ArrayList(),
        val most_added_cart_products: List<KeyCount> = ArrayList(),
        val top_sold_products: List<KeyCount> = ArrayList(),
        val productsByKeywordChart: List<KeyCount> = ArrayList()
    )

    /**
     * Counts for the funnel steps: product visits, cart adds, checkout clicks and orders.
     */
    data class AppFunnel(
        val most_product_visited_count: Int = 0,
        val add_to_cart_products_count: Int = 0,
        val checkout_click_count: Int = 0,
        val order_data_count: Int = 0
    )

    /**
     * Same label and handle count pairs as the viewed tab of AnalyticsProductItem.
     */
    data class VisitedProduct(
        val label: String = "",
        val label_doc_count: Int = 0,
        val handle: String = "",
        val handle_doc_count: Int = 0
    )

    /**
     * Shared shape of the favorite, cart, top sold and keyword lists.
     */
    data class KeyCount(
        val key: String = "",
        val doc_count: Int = 0
    )
}

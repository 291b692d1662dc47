// Stands in for the Shopify Mobile Buy SDK's com.shopify.buy3.GraphResponse: the answer's data and its GraphQL errors.
package com.shopify.buy3

import com.shopify.graphql.support.AbstractResponse
import com.shopify.graphql.support.Error

class GraphResponse<T : AbstractResponse> internal constructor(val data: T?, val errors: List<Error>) {
    val hasErrors: Boolean
        get() = errors.isNotEmpty()
}

// Stands in for the Shopify Mobile Buy SDK's com.shopify.buy3.GraphCallResult: an answer, or the error that kept it from coming.
package com.shopify.buy3

import com.shopify.graphql.support.AbstractResponse

sealed class GraphCallResult<T : AbstractResponse> {
    class Success<T : AbstractResponse>(val response: GraphResponse<T>) : GraphCallResult<T>()
    class Failure<T : AbstractResponse>(val error: GraphError) : GraphCallResult<T>()
}

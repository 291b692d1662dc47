// Stands in for the Shopify Mobile Buy SDK's com.shopify.buy3.GraphError: why a call brought no answer.
package com.shopify.buy3

sealed class GraphError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class NetworkError(message: String, cause: Throwable) : GraphError(message, cause)
    class HttpError(val code: Int, message: String) : GraphError("HTTP($code) $message")
    class ParseError(message: String, cause: Throwable? = null) : GraphError(message, cause)
}

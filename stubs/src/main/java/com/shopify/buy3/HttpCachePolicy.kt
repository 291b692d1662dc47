// Stands in for the Shopify Mobile Buy SDK's com.shopify.buy3.HttpCachePolicy: network first, then a cached answer younger than expireAfter.
package com.shopify.buy3

import java.util.concurrent.TimeUnit

class HttpCachePolicy private constructor(val expireAfterMillis: Long) {

    fun expireAfter(expireTimeout: Long, expireTimeUnit: TimeUnit): HttpCachePolicy =
        HttpCachePolicy(expireTimeUnit.toMillis(expireTimeout))

    object Default {
        val NETWORK_FIRST = HttpCachePolicy(Long.MAX_VALUE)
    }
}

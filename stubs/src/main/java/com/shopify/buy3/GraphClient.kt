// Stands in for the Shopify Mobile Buy SDK's com.shopify.buy3.GraphClient: posts Storefront queries and mutations to the shop's GraphQL endpoint.
package com.shopify.buy3

import android.content.Context
import java.io.File
import java.security.MessageDigest
import okhttp3.OkHttpClient

class GraphClient private constructor(
    internal val endpoint: String,
    internal val accessToken: String,
    internal val userAgent: String,
    internal val httpClient: OkHttpClient,
    internal val cache: HttpCache?
) {

    fun queryGraph(query: Storefront.QueryRootQuery): QueryGraphCall = QueryGraphCall(this, query)

    fun mutateGraph(mutation: Storefront.MutationQuery): MutationGraphCall = MutationGraphCall(this, mutation)

    class Config internal constructor() {
        var httpClient: OkHttpClient? = null
        internal var cache: HttpCache? = null

        /** Keeps query answers in a folder of cacheFolder, to answer from when the network fails. */
        fun httpCache(cacheFolder: File, configure: HttpCacheConfig.() -> Unit = {}) {
            val config = HttpCacheConfig().apply(configure)
            cache = HttpCache(File(cacheFolder, "graph-http-cache"), config.cacheMaxSizeBytes, config.defaultCachePolicy)
        }
    }

    class HttpCacheConfig internal constructor() {
        var cacheMaxSizeBytes: Long = 10L * 1024 * 1024
        var defaultCachePolicy: HttpCachePolicy = HttpCachePolicy.Default.NETWORK_FIRST
    }

    companion object {
        const val API_VERSION = "2022-10"

        /**
         * shopDomain is the shop's host ("shop.myshopify.com", reached over https) or a base URL with
         * its own scheme ("http://localhost:8080"); the endpoint is {base}/api/{version}/graphql.json.
         */
        fun build(context: Context, shopDomain: String, accessToken: String, configure: Config.() -> Unit = {}): GraphClient {
            val config = Config().apply(configure)
            val base = if (shopDomain.contains("://")) shopDomain.trimEnd('/') else "https://$shopDomain"
            return GraphClient(
                "$base/api/$API_VERSION/graphql.json",
                accessToken,
                "Mobile Buy SDK Android/${context.packageName}",
                config.httpClient ?: OkHttpClient(),
                config.cache
            )
        }
    }
}

/** Query answers on disk, one file per query text, dropped oldest first past the size limit. */
internal class HttpCache(private val dir: File, private val maxSizeBytes: Long, private val policy: HttpCachePolicy) {

    private fun file(query: String): File {
        val digest = MessageDigest.getInstance("SHA-1").digest(query.toByteArray(Charsets.UTF_8))
        return File(dir, digest.joinToString("") { "%02x".format(it) })
    }

    @Synchronized
    fun load(query: String): String? {
        val file = file(query)
        if (!file.isFile || System.currentTimeMillis() - file.lastModified() > policy.expireAfterMillis) return null
        return file.readText()
    }

    @Synchronized
    fun store(query: String, answer: String) {
        dir.mkdirs()
        file(query).writeText(answer)
        val files = dir.listFiles()?.sortedBy { it.lastModified() } ?: return
        var total = files.sumOf { it.length() }
        for (f in files) {
            if (total <= maxSizeBytes) break
            total -= f.length()
            f.delete()
        }
    }
}

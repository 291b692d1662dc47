// Stands in for the Shopify Mobile Buy SDK's GraphCall, QueryGraphCall and MutationGraphCall: one request on OkHttp's threads, answered on the main thread.
package com.shopify.buy3

import android.os.Handler
import android.os.Looper
import com.shopify.graphql.support.AbstractResponse
import com.shopify.graphql.support.Error
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

abstract class GraphCall<T : AbstractResponse> internal constructor(
    private val client: GraphClient,
    private val queryText: String,
    private val cacheable: Boolean
) {
    protected abstract fun parse(data: JSONObject): T

    fun enqueue(callback: (GraphCallResult<T>) -> Unit): GraphCall<T> {
        val body = JSONObject().put("query", queryText).toString()
        val request = Request.Builder()
            .url(client.endpoint)
            .header("X-Shopify-Storefront-Access-Token", client.accessToken)
            .header("User-Agent", client.userAgent)
            .header("Accept", "application/json")
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))
            .build()
        val cache = if (cacheable) client.cache else null
        // Every callback is posted to the main thread here, while the SDK's enqueue can also take
        // a Handler to post results on.
        val mainThread = Handler(Looper.getMainLooper())
        client.httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val cached = cache?.load(queryText)
                val result = if (cached != null) read(cached)
                else GraphCallResult.Failure(GraphError.NetworkError("Failed to execute GraphQL http request", e))
                mainThread.post { callback(result) }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    response.use {
                        if (!it.isSuccessful) {
                            GraphCallResult.Failure(GraphError.HttpError(it.code(), it.message()))
                        } else {
                            val text = it.body()!!.string()
                            val read = read(text)
                            if (read is GraphCallResult.Success && !read.response.hasErrors) cache?.store(queryText, text)
                            read
                        }
                    }
                } catch (e: IOException) {
                    GraphCallResult.Failure(GraphError.NetworkError("Failed to read GraphQL http response", e))
                }
                mainThread.post { callback(result) }
            }
        })
        return this
    }

    private fun read(text: String): GraphCallResult<T> = try {
        val json = JSONObject(text)
        val errors = ArrayList<Error>()
        json.optJSONArray("errors")?.let { array ->
            for (i in 0 until array.length()) {
                errors.add(Error(array.optJSONObject(i)?.optString("message") ?: array.optString(i)))
            }
        }
        val data = json.optJSONObject("data")?.let { parse(it) }
        if (data == null && errors.isEmpty()) {
            GraphCallResult.Failure(GraphError.ParseError("GraphQL answer without data or errors"))
        } else {
            GraphCallResult.Success(GraphResponse(data, errors))
        }
    } catch (e: JSONException) {
        GraphCallResult.Failure(GraphError.ParseError("Failed to parse GraphQL http response", e))
    }
}

class QueryGraphCall internal constructor(client: GraphClient, query: Storefront.QueryRootQuery) :
    GraphCall<Storefront.QueryRoot>(client, query.toString(), true) {
    override fun parse(data: JSONObject) = Storefront.QueryRoot(data)
}

class MutationGraphCall internal constructor(client: GraphClient, mutation: Storefront.MutationQuery) :
    GraphCall<Storefront.Mutation>(client, mutation.toString(), false) {
    override fun parse(data: JSONObject) = Storefront.Mutation(data)
}

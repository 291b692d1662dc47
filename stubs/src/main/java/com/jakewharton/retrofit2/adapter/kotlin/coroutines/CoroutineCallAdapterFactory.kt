// Stand-in for the retrofit2 Kotlin coroutines adapter: Retrofit methods returning Deferred<T> or Deferred<Response<T>>
package com.jakewharton.retrofit2.adapter.kotlin.coroutines

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * The call starts at once; cancelling the Deferred cancels it. Deferred<T> gets the body of a
 * 2xx answer and fails with HttpException otherwise; Deferred<Response<T>> gets every answer.
 * Both fail with the error when the call can't be made.
 */
class CoroutineCallAdapterFactory private constructor() : CallAdapter.Factory() {
    companion object {
        @JvmStatic
        fun create() = CoroutineCallAdapterFactory()
    }

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != Deferred::class.java) return null
        check(returnType is ParameterizedType) { "Deferred return type must be parameterized as Deferred<Foo> or Deferred<out Foo>" }
        val responseType = getParameterUpperBound(0, returnType)
        if (getRawType(responseType) != Response::class.java) return BodyCallAdapter<Any?>(responseType)
        check(responseType is ParameterizedType) { "Response must be parameterized as Response<Foo> or Response<out Foo>" }
        return ResponseCallAdapter<Any?>(getParameterUpperBound(0, responseType))
    }

    private class BodyCallAdapter<T>(private val responseType: Type) : CallAdapter<T, Deferred<T>> {
        override fun responseType() = responseType

        /**
         * A 2xx answer without a body completes the Deferred with null here, while the library's
         * adapter fails it with a null-pointer error.
         */
        override fun adapt(call: Call<T>): Deferred<T> = call.toDeferred { deferred, response ->
            @Suppress("UNCHECKED_CAST")
            if (response.isSuccessful) deferred.complete(response.body() as T)
            else deferred.completeExceptionally(HttpException(response))
        }
    }

    private class ResponseCallAdapter<T>(private val responseType: Type) : CallAdapter<T, Deferred<Response<T>>> {
        override fun responseType() = responseType

        override fun adapt(call: Call<T>): Deferred<Response<T>> = call.toDeferred { deferred, response ->
            deferred.complete(response)
        }
    }
}

private fun <T, R> Call<T>.toDeferred(onResponse: (CompletableDeferred<R>, Response<T>) -> Unit): Deferred<R> {
    val deferred = CompletableDeferred<R>()
    deferred.invokeOnCompletion { if (deferred.isCancelled) cancel() }
    enqueue(object : Callback<T> {
        override fun onFailure(call: Call<T>, t: Throwable) {
            deferred.completeExceptionally(t)
        }

        override fun onResponse(call: Call<T>, response: Response<T>) {
            onResponse(deferred, response)
        }
    })
    return deferred
}

/*
 * Builds Retrofit instances for the main API and the OTP login API. Each gets its base URL from
 * AppConfig, uses Gson for parsing and has a coroutine call adapter so interface methods can
 * return Deferred. Each instance gets a new OkHttpClient that shares one in-memory cookie jar and
 * adds the JSON, authorization and user-agent headers to every request.
 */
package com.qualaro.robin.kotlin.data.network

import app.core.model.AppConfig
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.qualaro.utils.StoreUiHelper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitProvider {

    /**
     * Thirty seconds, in milliseconds. Only the connect timeout uses it, so the read and write
     * timeouts keep OkHttp's defaults.
     */
    private const val TIMEOUT_DURATION = 30000L

    // Keeps the last cookies received per host in memory.
    private val cookieJar = object : CookieJar {
        // The map is keyed by host, so each response replaces every cookie stored for that host
        // instead of merging with them. It lives only in memory.
        private val cookieStore = ConcurrentHashMap<String, List<Cookie>>()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            cookieStore[url.host()] = cookies
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val cookies = cookieStore[url.host()]
            // A host with no stored cookies gets an empty list.
            return cookies ?: ArrayList()
        }
    }

    private fun createRetrofitBuilder(): Retrofit.Builder {
        return Retrofit.Builder()
                .baseUrl(AppConfig.RETROFIT_BASE_API_URL)
                .addCallAdapterFactory(CoroutineCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
    }
    private fun createAuthHttpClient(): OkHttpClient {
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BODY

        // Each call builds a fresh client, but all clients share the same cookieJar. Cookies
        // stored through one Retrofit instance are therefore sent by the other when the host
        // matches.
        return OkHttpClient.Builder()
            .cookieJar(cookieJar)
                .addInterceptor(AuthHeaderInterceptor())
                .connectTimeout(TIMEOUT_DURATION, TimeUnit.MILLISECONDS).build()
    }

    fun createRetrofit(): Retrofit {
        return createRetrofitBuilder()
                .client(createAuthHttpClient())
                .build()
    }

    private fun createOtpLoginRetrofitBuilder(): Retrofit.Builder {
        return Retrofit.Builder()
                .baseUrl(AppConfig.OTP_LOGIN_BASE_API_URL)
                .addCallAdapterFactory(CoroutineCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
    }

    fun createOtpLoginRetrofit(): Retrofit {
        return createOtpLoginRetrofitBuilder()
                .client(createAuthHttpClient())
                .build()
    }

    // Adds the JSON content type, the Authorization header built from the request URL and method, and the user agent.
    class AuthHeaderInterceptor : Interceptor {
        /**
         * The token is computed from the original request's full URL, including the query, and its
         * method, so each request gets its own value. addHeader appends rather than replaces, so a
         * header a call already set is sent twice.
         */
        override fun intercept(chain: Interceptor.Chain): Response {

            val requestBuilder = chain.request().newBuilder()
                .addHeader("Content-Type", "application/json")
                .addHeader(
                    "Authorization",
                    StoreUiHelper.createBearerToken(chain.request().url().toString(), chain.request().method())
                )
                .addHeader("user-agent", "Android")
            val request = requestBuilder.build()
            return chain.proceed(request)
        }

    }
}

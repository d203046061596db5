/*
 * Builds and caches the API service for the domain stored in AppConfig, using one shared OkHttp
 * client. The client sets a fixed User-Agent on every request. Automatic redirects are turned off,
 * so the client follows up to five 301/302 redirects itself. getInstance builds the service lazily
 * through init. colapsDomainService instead builds a new HTTPS service on every call, with
 * two-second timeouts.
 */
package com.zalnovik.app.data.api

import com.zalnovik.app.AppConfig
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {

    /**
     * Both stay null until init runs; calling init again replaces them with a service for whatever
     * domain AppConfig then holds.
     */
    private var retrofit: Retrofit? = null
    private var apiService: MovieApiService? = null

    private val client = OkHttpClient.Builder()
        // Add User-Agent header
        .addInterceptor { chain ->
            val original = chain.request()
            val requestBuilder = original.newBuilder()
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 13; SM-G998B) AppleWebKit/537.36")
                .method(original.method, original.body)
            chain.proceed(requestBuilder.build())
        }
        // Manual redirect handling to keep method/body for 301/302
        .addInterceptor { chain ->
            val request = chain.request()
            // Do NOT follow redirects for colaps-domain.php
            if (request.url.encodedPath.endsWith("/api/colaps-domain.php")) {
                return@addInterceptor chain.proceed(request)
            }
            var req = request
            var resp = chain.proceed(req)
            var hops = 0
            // After five hops the last 3xx response is returned unchanged; for example, a sixth
            // 302 reaches the caller as-is.
            while ((resp.code == 301 || resp.code == 302) && hops < 5) {
                // A redirect without a Location header ends the loop and returns that 3xx
                // response.
                val loc = resp.header("Location") ?: break
                // Rewrite HTTPS redirect targets to HTTP
                val httpLoc = if (loc.startsWith("https://")) {
                    loc.replace("https://", "http://")
                } else {
                    loc
                }
                // A relative target is resolved against the current URL.
                req = req.newBuilder().url(req.url.resolve(httpLoc) ?: break).build()
                // Each earlier response is closed before the next call so its connection can be
                // released.
                resp.close()
                resp = chain.proceed(req)
                hops++
            }
            resp
        }
        .addInterceptor(HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        })
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    fun getInstance(): MovieApiService {
        if (apiService == null) {
            init()
        }
        // init throws IllegalStateException on an empty domain, so this either returns a service
        // or throws.
        return apiService!!
    }

    /**
     * Special service for colaps-domain.php with tight timeouts.
     * Uses the currently cached domain from AppConfig.
     */
    fun colapsDomainService(): MovieApiService {
        // toHttpUrl throws if the cached domain is not a valid http or https URL.
        val cached = AppConfig.getCurrentDomain().toHttpUrl()
        val httpsUrl = cached.newBuilder().scheme("https").build()
        // Retrofit needs a base URL ending in a slash; trimming first prevents a double slash.
        val baseUrl = httpsUrl.toString().trimEnd('/') + "/"

        // The derived client keeps the shared interceptors, so colaps-domain.php requests still
        // skip redirect following here.
        val aggressiveClient = client.newBuilder()
            // Short call timeout
            .callTimeout(2, TimeUnit.SECONDS)
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .build()

        val retro = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(aggressiveClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retro.create(MovieApiService::class.java)
    }

    fun init() {
        val domain = AppConfig.getCurrentDomain()

        if (domain.isEmpty()) {
            throw IllegalStateException("Domain not set in AppConfig")
        }

        // Ensure it ends with /
        val baseUrl = if (!domain.endsWith("/")) "$domain/" else domain

        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        apiService = retrofit!!.create(MovieApiService::class.java)
    }
}

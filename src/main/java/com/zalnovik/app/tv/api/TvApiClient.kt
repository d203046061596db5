package com.zalnovik.app.tv.api

import com.zalnovik.app.AppConfig
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The TV API on the current domain, once over HTTP and once over HTTPS (TvRepository tries one,
 * then the other). Built on each access, so a domain change is followed.
 */
object TvApiClient {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    val httpApi: TvApiService get() = create("http")

    val httpsApi: TvApiService get() = create("https")

    private fun create(scheme: String): TvApiService {
        val url = AppConfig.getCurrentDomain().toHttpUrl().newBuilder().scheme(scheme).build()
        return Retrofit.Builder()
            .baseUrl(url.toString().trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TvApiService::class.java)
    }
}

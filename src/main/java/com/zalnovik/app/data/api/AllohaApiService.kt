package com.zalnovik.app.data.api

import com.zalnovik.app.AppConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Alloha lookup of a title by its token, served on the current domain; the film page reads the
 * trailer iframe from the reply.
 */
interface AllohaApiService {
    @GET("api/alloha.php")
    suspend fun getMovieByToken(@Query("token") token: String): AllohaResponse

    companion object {
        fun create(): AllohaApiService = Retrofit.Builder()
            .baseUrl(AppConfig.getCurrentDomain().trimEnd('/') + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AllohaApiService::class.java)
    }
}

data class AllohaResponse(val data: AllohaMovie?)

data class AllohaMovie(val iframe_trailer: String?)

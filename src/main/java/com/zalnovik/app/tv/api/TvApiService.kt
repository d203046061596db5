package com.zalnovik.app.tv.api

import com.zalnovik.app.tv.model.TvChannelsResponse
import com.zalnovik.app.tv.model.TvCurrentEpgAllResponse
import com.zalnovik.app.tv.model.TvEpgResponse
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * TV API of the current domain: channel list, one channel's guide (by tvg id) and the current
 * programme of every channel.
 */
interface TvApiService {
    @GET("tv/api/channels.php")
    suspend fun getChannels(): TvChannelsResponse

    @GET("tv/api/epg.php")
    suspend fun getEpg(@Query("id") tvgId: String): TvEpgResponse

    @GET("tv/api/epg_current_all.php")
    suspend fun getCurrentEpgAll(): TvCurrentEpgAllResponse
}

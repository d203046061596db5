/*
 * Fetches a channel's program guide from a JSON endpoint over HTTPS and publishes it to Compose
 * state. loadEPGForChannel launches the work on the IO dispatcher. The loader builds the request,
 * parses the programs, picks the one airing now, and switches to Main to call epgProgramUpdate. A
 * response without success, or any exception, goes to epgLoadingReset instead, so loadingEpg is
 * cleared either way while the channel is still current.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState

import java.net.URL
import java.net.URLEncoder

import javax.net.ssl.HttpsURLConnection

import kotlin.io.readText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

// ==========================================
// 加载EPG
// ==========================================
private suspend fun loadEpgForChannel(
    channel: Channel,
    epgApiUrl: String,
    currentChannel: MutableState<Channel?>,
    allEpgPrograms: MutableState<List<EPGProgram>>,
    loadingEpg: MutableState<Boolean>
) {
    try {
        // Falls back to the channel name when no epgId is set.
        val epgId = channel.epgId ?: channel.name
        // Encoding keeps spaces and reserved characters from breaking the query, e.g. "A B"
        // becomes "A+B".
        val encodedEpgId = URLEncoder.encode(epgId, "UTF-8")
        val urlString = "$epgApiUrl?id=$encodedEpgId"

        val url = URL(urlString)

        // A non-HTTPS epgApiUrl makes this cast throw, which the outer catch turns into a loading
        // reset.
        val connection = url.openConnection() as HttpsURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 10000

        val response = try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
        val json = JSONObject(response)

        if (json.getBoolean("success")) {
            val programsArray = json.getJSONArray("programs")
            val programs = mutableListOf<EPGProgram>()

            for (i in 0 until programsArray.length()) {
                val p = programsArray.getJSONObject(i)
                programs.add(
                    EPGProgram(
                        p.getString("title"),
                        p.getLong("start_time"),
                        p.getLong("end_time")
                    )
                )
            }

            val now = System.currentTimeMillis()
            // Picks the first program with startTime <= now < endTime; current stays null when
            // none matches.
            val current = programs.find { it.startTime <= now && it.endTime > now }

            // The state writes run on Main because this code runs on IO.
            withContext(Dispatchers.Main) {
                epgProgramUpdate(
                    channel, current, programs,
                    currentChannel, allEpgPrograms, loadingEpg
                )
            }
        } else {
            withContext(Dispatchers.Main) {
                epgLoadingReset(channel, currentChannel, loadingEpg)
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            epgLoadingReset(channel, currentChannel, loadingEpg)
        }
    }
}

/** Loads [channel]'s guide in [scope], off the main thread (loadEpgForChannel publishes on Main). */
internal fun loadEPGForChannel(
    scope: CoroutineScope,
    epgApiUrl: String,
    currentChannel: MutableState<Channel?>,
    allEpgPrograms: MutableState<List<EPGProgram>>,
    loadingEpg: MutableState<Boolean>,
    channel: Channel
) {
    scope.launch(Dispatchers.IO) {
        loadEpgForChannel(channel, epgApiUrl, currentChannel, allEpgPrograms, loadingEpg)
    }
}

/*
 * Serves a single guide body from a local HttpServer and points AppConfig.currentDomain at it.
 * Every request gets whatever JSON the guide field holds at that moment, so the test swaps the
 * field between getCurrentEpg calls. After each test, stop closes the server and puts back the
 * previous domain.
 */
package com.zalnovik.app.tv

import com.sun.net.httpserver.HttpServer
import com.zalnovik.app.AppConfig
import com.zalnovik.app.tv.data.TvRepository
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The current programme of a channel's guide when the server names none: the one running at the
// server's time (not the device's), else the one starting closest to it.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TvRepositoryTest {
    private var guide = ""
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val bytes = guide.toByteArray()
            // The content length is the byte count of the UTF-8 body, which differs from its
            // character count because the titles are Cyrillic.
            ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.write(bytes); ex.close()
        }
        start()
    }

    /**
     * Captured when the test instance is created, so that stop can restore the domain as it was.
     */
    private val domain = AppConfig.currentDomain

    @After fun stop() { server.stop(0); AppConfig.currentDomain = domain }

    @Test fun currentProgrammeFollowsServerTime() = runBlocking {
        AppConfig.currentDomain = "http://${server.address.address.hostAddress}:${server.address.port}"
        val programs = """[{"title":"Утро","start_time":1000,"end_time":2000},{"title":"День","start_time":2000,"end_time":3000}]"""
        // server_time 1500 falls inside Утро's span from 1000 to 2000, so Утро is current.
        guide = """{"success":true,"server_time":1500,"programs":$programs}"""
        assertEquals("Утро", TvRepository().getCurrentEpg("pervy", useHttp = true)?.title)
        // At 5000 no programme is running. День starts at 2000, which is closer than Утро's 1000,
        // so День is chosen.
        guide = """{"success":true,"server_time":5000,"programs":$programs}"""
        assertEquals("День", TvRepository().getCurrentEpg("pervy", useHttp = true)?.title)
    }
}

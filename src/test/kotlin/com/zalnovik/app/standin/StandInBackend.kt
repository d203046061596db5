package com.zalnovik.app.standin

import android.content.Context
import com.zalnovik.app.DomainManager
import com.zalnovik.app.checkDomainConnection
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/**
 * Starts the stand-in backend on a free loopback port and points the app at it the way the app finds
 * its server: the saved domain list (`app_config` / `domains_list`), DomainManager.init, then
 * checkDomainConnection(), which probes api/notifications.php and sets AppConfig and RetrofitClient.
 * Stop the returned server after the test.
 */
fun connectToStandInBackend(): CatalogServer {
    val server = CatalogServer().start()
    pointAppAt(server.origin)
    check(runBlocking { checkDomainConnection() }) { "stand-in backend at ${server.origin} not reached" }
    return server
}

/** What MyApplication does before the launcher starts: the saved domain list, then DomainManager.init. */
fun pointAppAt(origin: String) {
    val context = RuntimeEnvironment.getApplication()
    context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
        .putString("domains_list", origin).putInt("current_index", 0).commit()
    DomainManager.init(context)
}

/** An origin on loopback where nothing listens (a port just freed). */
fun unreachableOrigin(): String {
    val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    return "http://${InetAddress.getLoopbackAddress().hostAddress}:$port"
}

/** Waits up to 20 s until a node shows [text]. */
fun ComposeTestRule.waitForText(text: String) = waitUntil(20_000) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

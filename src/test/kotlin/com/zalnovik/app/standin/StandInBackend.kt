package com.zalnovik.app.standin

import android.content.Context
import com.zalnovik.app.DomainManager
import com.zalnovik.app.checkDomainConnection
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
    val context = RuntimeEnvironment.getApplication()
    context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
        .putString("domains_list", server.origin).putInt("current_index", 0).commit()
    DomainManager.init(context)
    check(runBlocking { checkDomainConnection() }) { "stand-in backend at ${server.origin} not reached" }
    return server
}

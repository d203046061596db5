package com.zalnovik.app.data.auth

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.provider.FirebaseInitProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zalnovik.app.AppConfig
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the account flows through AllaAuthManager against the stand-in Firebase Auth and a tiny in-test
 * HTTP server on loopback for the auth endpoints (the stand-in backend is written elsewhere).
 */
@RunWith(RobolectricTestRunner::class)
class AllaAuthManagerTest {
    private lateinit var server: HttpServer
    private val loginCalls = AtomicInteger()
    @Volatile private var deviceAllowed = true

    @Before
    fun startServer() {
        // Robolectric does not create the manifest's providers: start the stand-in Firebase as the process would.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/login.php") { exchange ->
            loginCalls.incrementAndGet()
            val claims = claimsOf(exchange)
            reply(exchange, """{"success":true,"user":{"id":"1","firebase_uid":"${claims.getString("uid")}",
                "email":"${claims.getString("email")}","email_verified":${claims.getBoolean("email_verified")}},
                "profiles":[{"public_id":"kids","name":"Дети","profile_type":"kids","age_limit":12,"is_default":0},
                {"public_id":"main","name":"Основной","profile_type":"adult","age_limit":0,"is_default":1}]}""")
        }
        server.createContext("/api/device_status.php") { exchange ->
            claimsOf(exchange)
            reply(exchange, """{"success":true,"allowed":$deviceAllowed}""")
        }
        server.createContext("/api/devices.php") { exchange ->
            claimsOf(exchange)
            reply(exchange, """{"success":true,"devices":[{"id":7,"device_uid":"${AllaAuthManager.currentDeviceUid()}","device_name":"Этот"},
                {"id":8,"device_uid":"other-device","device_name":"Другой"}]}""")
        }
        server.createContext("/api/logout_all_devices.php") { exchange ->
            claimsOf(exchange)
            reply(exchange, """{"success":true}""")
        }
        server.start()
        AppConfig.currentDomain = "http://localhost:${server.address.port}"
        FirebaseAuth.getInstance().signOut()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun registrationNeedsTheVerifiedEmailBeforeSignIn() {
        val email = "user-${UUID.randomUUID()}@mail.example"

        val registered = run { AllaAuthManager.register(email, "secret12") }
        assertTrue((registered as AuthResult.Error).message.contains("Подтвердите почту"))
        assertEquals(0, loginCalls.get())
        val mail = FirebaseAuth.mailbox.last { it.to == email }
        assertEquals("ru", mail.languageCode)

        assertTrue(run { AllaAuthManager.login(email, "secret12") } is AuthResult.Error)
        assertEquals(0, loginCalls.get())
        run { AllaAuthManager.sendEmailVerificationAgain() }.getOrThrow()
        assertFalse(run { AllaAuthManager.refreshCurrentUser() }.getOrThrow())

        run { AllaAuthManager.awaitTask(FirebaseAuth.getInstance().applyActionCode(FirebaseAuth.mailbox.last { it.to == email }.code)) }
        assertTrue(run { AllaAuthManager.refreshCurrentUser() }.getOrThrow())
        val session = (run { AllaAuthManager.login(email, "secret12") } as AuthResult.Success).session
        assertEquals(email, session.user.email)
        assertEquals(1, loginCalls.get())
        assertEquals("main", AllaAuthManager.currentProfilePublicId)
        assertEquals(listOf("kids", "main"), AllaAuthManager.getProfiles().map { it.publicId })
    }

    @Test
    fun wrongPasswordIsRefusedWithoutServerCall() {
        val email = "user-${UUID.randomUUID()}@mail.example"
        run { AllaAuthManager.register(email, "secret12") }
        FirebaseAuth.getInstance().signOut()

        assertTrue(run { AllaAuthManager.login(email, "wrong-password") } is AuthResult.Error)
        assertFalse(AllaAuthManager.isSignedIn())
        assertEquals(0, loginCalls.get())
    }

    @Test
    fun restoreSignsOutADeviceTheServerRefuses() {
        signInVerified()

        assertEquals(AllaAuthManager.currentEmail, run { AllaAuthManager.restoreExistingSession() }.user.email)
        assertTrue(AllaAuthManager.isSignedIn())

        deviceAllowed = false
        val refused = runCatching { run { AllaAuthManager.restoreExistingSession() } }
        assertEquals("Это устройство было отключено от аккаунта", refused.exceptionOrNull()?.message)
        assertFalse(AllaAuthManager.isSignedIn())
    }

    @Test
    fun devicesListMarksThisDeviceAndLogoutAllSignsOut() {
        signInVerified()

        val devices = run { AllaAuthManager.getDevices() }.getOrThrow()
        assertEquals(listOf(true, false), devices.map { it.isCurrentDevice })

        run { AllaAuthManager.logoutAllDevices() }.getOrThrow()
        assertFalse(AllaAuthManager.isSignedIn())
    }

    private fun signInVerified() {
        val email = "user-${UUID.randomUUID()}@mail.example"
        run { AllaAuthManager.register(email, "secret12") }
        run { AllaAuthManager.awaitTask(FirebaseAuth.getInstance().applyActionCode(FirebaseAuth.mailbox.last { it.to == email }.code)) }
    }

    /** Runs a suspend call off the main thread while the paused main looper delivers Task callbacks. */
    private fun <T> run(block: suspend () -> T): T {
        val call = CoroutineScope(Dispatchers.IO).async { block() }
        while (!call.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return runBlocking { call.await() }
    }

    private fun claimsOf(exchange: HttpExchange): JSONObject {
        val token = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).getString("id_token")
        return JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1])))
    }

    private fun reply(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

package com.zalnovik.app.standin

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.provider.FirebaseInitProvider
import com.zalnovik.app.data.auth.AllaAuthManager
import com.zalnovik.app.data.auth.AuthResult
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in Firebase Auth as the process would (Robolectric creates no providers) and signs out. */
fun startStandInFirebase() {
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    FirebaseAuth.getInstance().signOut()
}

/** Runs a suspend call off the main thread while the paused main looper delivers the Task callbacks. */
fun <T> runWithMainLooper(block: suspend () -> T): T {
    val call = CoroutineScope(Dispatchers.IO).async { block() }
    while (!call.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return runBlocking { call.await() }
}

/** Registers a new e-mail account, opens its verification mail and signs in through AllaAuthManager. */
fun signInWithVerifiedEmail(): String {
    val email = "user-${UUID.randomUUID()}@mail.example"
    runWithMainLooper { AllaAuthManager.register(email, "secret12") }
    runWithMainLooper { AllaAuthManager.awaitTask(FirebaseAuth.getInstance().applyActionCode(FirebaseAuth.mailbox.last { it.to == email }.code)) }
    check(runWithMainLooper { AllaAuthManager.login(email, "secret12") } is AuthResult.Success)
    return email
}

/** What another device of the same account sends: [path] on the current domain, with the user's ID token. */
fun postAsOtherDevice(path: String, deviceId: String = "other-device"): JSONObject {
    val token = runWithMainLooper { AllaAuthManager.getFreshIdToken(false) }
    val body = JSONObject().put("id_token", token).put("device_id", deviceId).put("device_name", "Другой").toString()
    val request = Request.Builder().url(AllaAuthManager.LOGIN_URL.replace("/api/login.php", "/api/$path"))
        .post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
    return AllaAuthManager.httpClient.newCall(request).execute().use { JSONObject(it.body!!.string()) }
}

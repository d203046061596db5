/*
 * Signs a user in to Firebase and then turns the Firebase ID token into a server session by
 * posting it, with a description of this device, to the login endpoint of the current domain. The
 * profiles and chosen profile id from that session are kept in a private SharedPreferences file,
 * next to an id made once per installation. That file is reached through the Firebase app's
 * context, so FirebaseAuth must be ready before any call. The device list, device status and
 * logout-everywhere calls follow one pattern: get an ID token, post JSON on the IO dispatcher,
 * parse the reply with Gson and turn failures into exceptions or failed Results. Restoring a
 * session checks the device status first and signs out of Firebase when the server no longer
 * allows this device.
 */
package com.zalnovik.app.data.auth

import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalnovik.app.AppConfig
import com.zalnovik.app.BuildConfig
import com.zalnovik.app.DomainManager
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The account: Firebase sign-in, then the server session (user, profiles, this device) through the
 * auth endpoints of the current domain. The Firebase ID token travels in the JSON body as id_token.
 */
object AllaAuthManager {
    /**
     * All four keys live in one private prefs file, and KEY_PROFILES holds the Gson JSON of the
     * profile list. Renaming any of these strings makes values already saved on a device
     * unreachable.
     */
    private const val PREFS_NAME = "zalnovik_auth_profiles"
    private const val KEY_CURRENT_PROFILE = "current_profile_public_id"
    private const val KEY_PROFILES = "profiles"
    private const val KEY_DEVICE_UID = "device_uid"

    /**
     * This is taken when the object is first used, and FirebaseAuth.getInstance() throws if no
     * default FirebaseApp has been initialised by then.
     */
    val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()

    val gson = Gson()

    /**
     * One client serves every call here. Calls use the blocking execute(), so each caller switches
     * to Dispatchers.IO first.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * These are getters, not stored strings, so each read is rebuilt from the current domain and a
     * domain switch applies to the next request.
     */
    val LOGIN_URL: String get() = apiUrl("login")
    val DEVICES_URL: String get() = apiUrl("devices")
    val DEVICE_STATUS_URL: String get() = apiUrl("device_status")
    val LOGOUT_ALL_DEVICES_URL: String get() = apiUrl("logout_all_devices")

    private fun apiUrl(name: String): String =
        AppConfig.currentDomain.ifBlank { DomainManager.getCurrentDomain() }.trimEnd('/') + "/api/$name.php"

    /**
     * Both fields are nullable, so a reply without them still parses, and checkCurrentDeviceStatus
     * then treats the missing values as not allowed.
     */
    data class DeviceStatusResponse(
        val success: Boolean?,
        val allowed: Boolean?
    )

    /**
     * The snake_case property names are the JSON keys themselves, because Gson maps by field name
     * here; getDevices copies each entry into UserDevice.
     */
    data class ServerDevice(
        val id: Long,
        val device_uid: String?,
        val device_type: String?,
        val device_name: String?,
        val manufacturer: String?,
        val model: String?,
        val platform: String?,
        val os_version: String?,
        val app_version: String?,
        val last_seen_at: String?,
        val created_at: String?
    )

    data class DevicesResponse(
        val success: Boolean?,
        val devices: List<ServerDevice>?,
        val message: String?,
        val error: String?
    )

    /**
     * This is a camelCase copy for the UI, with isCurrentDevice added by comparing the server's
     * device_uid with this installation's id.
     */
    data class UserDevice(
        val id: Long,
        val deviceUid: String?,
        val deviceType: String?,
        val deviceName: String?,
        val manufacturer: String?,
        val model: String?,
        val platform: String?,
        val osVersion: String?,
        val appVersion: String?,
        val lastSeenAt: String?,
        val createdAt: String?,
        val isCurrentDevice: Boolean
    )

    /**
     * logoutAllDevices uses this reply shape; for the exception text, message is preferred over
     * error.
     */
    data class SimpleServerResponse(
        val success: Boolean?,
        val message: String?,
        val error: String?
    )

    /** This device as the server records it. */
    data class CurrentDevice(
        val deviceUid: String,
        val deviceType: String,
        val deviceName: String,
        val manufacturer: String,
        val model: String,
        val osVersion: String,
        val appVersion: String
    )

    /**
     * Resumes a suspended coroutine when a Play services Task completes. It uses Any? so that one
     * listener class serves tasks of every result type.
     */
    private class AwaitTaskListener(
        private val continuation: CancellableContinuation<Any?>
    ) : OnCompleteListener<Any?> {
        override fun onComplete(task: Task<Any?>) {
            // Once the coroutine has been cancelled, its continuation is no longer active, so a
            // late completion is dropped rather than resumed.
            if (!continuation.isActive) return
            val error = task.exception
            if (task.isSuccessful) {
                continuation.resume(task.result)
            } else {
                // A failed task that carries no exception still fails the caller, with an
                // IllegalStateException that has a fixed message.
                continuation.resumeWithException(
                    error ?: IllegalStateException("Операция Firebase завершилась с ошибкой")
                )
            }
        }
    }

    /**
     * The Task is cast to Task<Any?> and its result cast back to T. Cancelling the caller does not
     * cancel the Task itself; its later result is ignored by the listener.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> awaitTask(task: Task<T>): T = suspendCancellableCoroutine<Any?> { continuation ->
        (task as Task<Any?>).addOnCompleteListener(AwaitTaskListener(continuation))
    } as T

    /**
     * The prefs are looked up again on every access through the Firebase app's application
     * context, so callers need no Context. Edits use apply() and are written asynchronously.
     */
    private val prefs: SharedPreferences
        get() = firebaseAuth.app.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** A random id made once per installation and kept in the auth prefs. */
    fun currentDeviceUid(): String {
        // An existing id is returned as is. Only the first call on an installation generates and
        // saves a random UUID, so the server sees the same device_id across sign-ins.
        prefs.getString(KEY_DEVICE_UID, null)?.let { return it }
        val uid = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_UID, uid).apply()
        return uid
    }

    /**
     * The type is "tv" only when UiModeManager reports television mode; a missing service counts
     * as "mobile". The name joins maker and model with a space, so MANUFACTURER "A" and MODEL "B"
     * give "A B".
     */
    fun buildCurrentDevice(context: Context): CurrentDevice {
        val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTv = uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        return CurrentDevice(
            deviceUid = currentDeviceUid(),
            deviceType = if (isTv) "tv" else "mobile",
            deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            osVersion = Build.VERSION.RELEASE,
            appVersion = BuildConfig.VERSION_NAME
        )
    }

    /**
     * This checks Firebase only; it does not tell whether a server session was applied.
     */
    fun isSignedIn(): Boolean = firebaseAuth.currentUser != null

    val currentEmail: String?
        get() = firebaseAuth.currentUser?.email

    val currentDisplayName: String?
        get() = firebaseAuth.currentUser?.displayName

    /**
     * This is null until a server session has been applied or a profile has been selected.
     */
    val currentProfilePublicId: String?
        get() = prefs.getString(KEY_CURRENT_PROFILE, null)

    /** Makes one of the account's profiles the current one (profile switch). */
    fun selectProfile(publicId: String) {
        // The id is stored as given, without checking it against the stored profiles.
        prefs.edit().putString(KEY_CURRENT_PROFILE, publicId).apply()
    }

    fun getProfiles(): List<ZalnoVikProfile> {
        // With nothing stored the list is empty; otherwise it is the JSON that applyServerSession
        // wrote.
        val raw = prefs.getString(KEY_PROFILES, null) ?: return emptyList()
        return gson.fromJson(raw, object : TypeToken<List<ZalnoVikProfile>>() {}.type)
    }

    /**
     * Stores the server's profiles and keeps the chosen profile when it is still among them, else the
     * default profile, else the first.
     */
    fun applyServerSession(session: AuthSession) {
        // Example: the current id is "b" and the server sends "a" (isDefault 1) and "c", so "b" is
        // gone and "a" is chosen. With no profiles at all, chosen is null, and putString with null
        // removes the key.
        val chosen = currentProfilePublicId?.takeIf { id -> session.profiles.any { it.publicId == id } }
            ?: session.profiles.firstOrNull { it.isDefault == 1 }?.publicId
            ?: session.profiles.firstOrNull()?.publicId
        // Both values go through one editor, so the profile list and the choice change together.
        prefs.edit()
            .putString(KEY_PROFILES, gson.toJson(session.profiles))
            .putString(KEY_CURRENT_PROFILE, chosen)
            .apply()
    }

    /**
     * Returns null without a signed-in user. forceRefresh true asks Firebase for a new token
     * instead of a cached one, and errors from getIdToken reach the caller through awaitTask.
     */
    suspend fun getFreshIdToken(forceRefresh: Boolean): String? {
        val user = firebaseAuth.currentUser ?: return null
        return awaitTask(user.getIdToken(forceRefresh)).token
    }

    /**
     * Reuses Firebase's cached token while it is still valid.
     */
    suspend fun getValidIdToken(): String? = getFreshIdToken(false)

    /**
     * Sends the Firebase user's ID token to LOGIN_URL and applies the session the server returns. With
     * requireVerifiedEmail an account whose e-mail is not yet confirmed is refused before the call.
     */
    suspend fun synchronizeWithServer(
        requireVerifiedEmail: Boolean = false,
        allowConfirmedLogin: Boolean = false
    ): AuthSession {
        // The user's verification flag is read as Firebase last loaded it.
        val user = firebaseAuth.currentUser ?: throw IllegalStateException("Пользователь Firebase не найден")
        if (requireVerifiedEmail && !user.isEmailVerified) {
            throw IllegalStateException("Подтвердите почту ${user.email.orEmpty()}: мы отправили письмо со ссылкой")
        }
        // The forced refresh makes the token carry the user's current claims, such as a
        // just-confirmed e-mail, rather than an older cached state.
        val idToken = getFreshIdToken(forceRefresh = true)
            ?: throw IllegalStateException("Не удалось получить токен Firebase")
        return sendTokenToServer(idToken)
    }

    /**
     * Same as synchronizeWithServer, but without the verified e-mail check.
     */
    suspend fun synchronizeCurrentUserWithServer(allowConfirmedLogin: Boolean): AuthSession =
        synchronizeWithServer(allowConfirmedLogin = allowConfirmedLogin)

    /**
     * Runs on the IO dispatcher because the OkHttp call below blocks.
     */
    private suspend fun sendTokenToServer(idToken: String): AuthSession = withContext(Dispatchers.IO) {
        val context = firebaseAuth.app.applicationContext

        // Вместе с id_token передаём данные текущего устройства.
        val device = buildCurrentDevice(context)

        // The device fields go with the token so the server can record or update this device at
        // each sign-in; device_id is the installation id.
        val body = gson.toJson(
            mapOf(
                "id_token" to idToken,
                "device_id" to device.deviceUid,
                "device_type" to device.deviceType,
                "device_name" to device.deviceName,
                "manufacturer" to device.manufacturer,
                "model" to device.model,
                "os_version" to device.osVersion,
                "app_version" to device.appVersion
            )
        )

        val request = Request.Builder()
            .url(LOGIN_URL)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Accept", "application/json")
            .build()

        // use closes the response whether or not parsing succeeds.
        httpClient.newCall(request).execute().use { response ->
            val responseText = response.body?.string().orEmpty()
            // A body that is not valid JSON becomes null, so the check below still reports the
            // HTTP status.
            val result = try {
                gson.fromJson(responseText, FirebaseLoginResponse::class.java)
            } catch (e: Exception) {
                null
            }

            // A non-2xx status, an unparsable body or success false all throw. The text is the
            // server's message, then its error, then a fixed text with the status code, for
            // example 502.
            if (!response.isSuccessful || result == null || !result.success) {
                throw IOException(result?.message ?: result?.error ?: "Сервер вернул ошибку ${response.code}")
            }

            // A successful reply without a user is still an error; a missing profile list becomes
            // an empty one.
            val user = result.user ?: throw IOException("Сервер не вернул пользователя")
            val session = AuthSession(user, result.profiles ?: emptyList())

            // The session is stored before it is returned, so the prefs already hold the profiles
            // when the caller continues.
            applyServerSession(session)
            session
        }
    }

    /**
     * CancellationException is rethrown so that cancelling the caller still stops it; any other
     * exception becomes AuthResult.Error with its message or a fixed fallback.
     */
    private suspend fun authResult(block: suspend () -> AuthSession): AuthResult = try {
        AuthResult.Success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AuthResult.Error(e.message ?: "Не удалось войти")
    }

    /**
     * The e-mail is trimmed but the password is not. If the sync step fails, for example on an
     * unconfirmed e-mail, the Firebase sign-in stays in place.
     */
    suspend fun login(email: String, password: String): AuthResult = authResult {
        val authResult = firebaseAuth.signInWithEmailAndPassword(email.trim(), password)
        awaitTask(authResult)
        synchronizeWithServer(requireVerifiedEmail = true)
    }

    suspend fun register(email: String, password: String): AuthResult = authResult {
        // Setting the language code first makes the verification mail that Firebase sends below
        // use that language.
        firebaseAuth.setLanguageCode("ru")
        val authResult = firebaseAuth.createUserWithEmailAndPassword(email.trim(), password)
        awaitTask(authResult)
        val user = firebaseAuth.currentUser
            ?: throw IllegalStateException("Пользователь Firebase не найден")
        awaitTask(user.sendEmailVerification())
        // A new account's e-mail is normally not confirmed yet, so this sync normally throws the
        // confirm-e-mail error, which authResult returns as AuthResult.Error.
        synchronizeWithServer(requireVerifiedEmail = true)
    }

    suspend fun signInWithGoogle(context: Context): AuthResult = authResult {
        // Delegates to the package-level signInWithGoogle; this method adds only the error
        // wrapping.
        com.zalnovik.app.data.auth.signInWithGoogle(context)
    }

    suspend fun restoreExistingSession(): AuthSession {
        // Первым делом проверяем на сервере, что текущее устройство ещё привязано к аккаунту.
        val allowed = checkCurrentDeviceStatus()

        // A false status, which also covers a missing Firebase user, signs out and throws. A
        // network error or server 5xx from the check propagates without signing out.
        if (!allowed) {
            firebaseAuth.signOut()
            throw IllegalStateException("Это устройство было отключено от аккаунта")
        }

        return synchronizeWithServer(allowConfirmedLogin = false)
    }

    /**
     * The blocking OkHttp call runs on the IO dispatcher. Without a signed-in user there is no token and
     * the device counts as not allowed.
     */
    suspend fun checkCurrentDeviceStatus(): Boolean {
        // Without a signed-in user there is no token, and the answer is false with no request
        // made.
        val token = getFreshIdToken(false) ?: return false
        val deviceUid = currentDeviceUid()
        return withContext(Dispatchers.IO) {
            val payload = gson.toJson(
                mapOf(
                    "id_token" to token,
                    "device_id" to deviceUid
                )
            )

            val request = Request.Builder()
                .url(DEVICE_STATUS_URL)
                .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Accept", "application/json")
                .build()

            // A 5xx status throws instead of returning false, so a server outage does not count as
            // a disconnected device; other error statuses are parsed and end as false.
            httpClient.newCall(request).execute().use { response ->
                if (response.code >= 500) throw IOException("Сервер вернул ошибку ${response.code}")
                val raw = response.body?.string().orEmpty()
                val parsed = try {
                    gson.fromJson(raw, DeviceStatusResponse::class.java)
                } catch (e: Exception) {
                    null
                }
                // All three checks must pass; a 200 reply with {"success":true} and no allowed
                // field gives false.
                response.isSuccessful && parsed?.success == true && parsed.allowed == true
            }
        }
    }

    /**
     * Fails with IOException on any server-side failure; network errors from execute propagate into the
     * failure unchanged.
     */
    suspend fun getDevices(): Result<List<UserDevice>> = runCatching {
        // runCatching also catches CancellationException, so the onFailure below rethrows it to
        // keep cancellation working. Without a user, the result is a failure carrying
        // IllegalStateException.
        val token = getFreshIdToken(false) ?: throw IllegalStateException("Пользователь не авторизован")
        val currentUid = currentDeviceUid()
        withContext(Dispatchers.IO) {
            val payload = gson.toJson(mapOf("id_token" to token))
            val request = Request.Builder()
                .url(DEVICES_URL)
                .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Accept", "application/json")
                .build()

            httpClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val parsed = try {
                    gson.fromJson(raw, DevicesResponse::class.java)
                } catch (e: Exception) {
                    null
                }
                // A non-2xx status, an unparsable body or success other than true all throw, and
                // the exception becomes the Result failure.
                if (!response.isSuccessful || parsed?.success != true) {
                    throw IOException(parsed?.message ?: parsed?.error ?: "Не удалось загрузить устройства")
                }
                // A missing device list gives an empty list; a device with a null device_uid is
                // never marked as current.
                parsed.devices.orEmpty().map { server ->
                    UserDevice(
                        id = server.id,
                        deviceUid = server.device_uid,
                        deviceType = server.device_type,
                        deviceName = server.device_name,
                        manufacturer = server.manufacturer,
                        model = server.model,
                        platform = server.platform,
                        osVersion = server.os_version,
                        appVersion = server.app_version,
                        lastSeenAt = server.last_seen_at,
                        createdAt = server.created_at,
                        isCurrentDevice = server.device_uid == currentUid
                    )
                }
            }
        }
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * The network call blocks, so it runs on the IO dispatcher; the device id tells the server which
     * device is making the request. On success this device signs out too.
     */
    suspend fun logoutAllDevices(): Result<Unit> = runCatching {
        // Cancellation is rethrown by the onFailure below, as in getDevices.
        val token = getFreshIdToken(false) ?: throw IllegalStateException("Пользователь не авторизован")
        val deviceUid = currentDeviceUid()
        withContext(Dispatchers.IO) {
            val payload = gson.toJson(
                mapOf(
                    "id_token" to token,
                    "device_id" to deviceUid
                )
            )
            val request = Request.Builder()
                .url(LOGOUT_ALL_DEVICES_URL)
                .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Accept", "application/json")
                .build()

            httpClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val parsed = try {
                    gson.fromJson(raw, SimpleServerResponse::class.java)
                } catch (e: Exception) {
                    null
                }
                if (!response.isSuccessful || parsed?.success != true) {
                    throw IOException(parsed?.message ?: parsed?.error ?: "Не удалось выйти со всех устройств")
                }
            }
        }
        // The Firebase sign-out runs only after the server confirmed, so if the request fails,
        // this device stays signed in.
        firebaseAuth.signOut()
    }.onFailure { if (it is CancellationException) throw it }

    suspend fun sendEmailVerificationAgain(): Result<Unit> = runCatching {
        val user = firebaseAuth.currentUser ?: throw IllegalStateException("Пользователь не авторизован")
        // Sends a new verification mail to the signed-in user; without a user the Result is a
        // failure.
        awaitTask(user.sendEmailVerification())
        Unit
    }.onFailure { if (it is CancellationException) throw it }

    /** Reloads the Firebase user; the value is whether its e-mail is now verified. */
    suspend fun refreshCurrentUser(): Result<Boolean> = runCatching {
        val user = firebaseAuth.currentUser ?: throw IllegalStateException("Пользователь не авторизован")
        // Reload fetches the user's state from Firebase, so a confirmation done in the mail link
        // becomes visible here.
        awaitTask(user.reload())
        // currentUser is read again after the reload; if it is null by then, the value is false.
        firebaseAuth.currentUser?.isEmailVerified == true
    }.onFailure { if (it is CancellationException) throw it }
}

/*
 * Signs a TV into the app by asking a backend for a six-character login code, showing its URL as a
 * QR image, and polling the backend every few seconds until a phone approves the code, the code
 * lapses or the code is invalidated. TvQrLoginScreen runs the whole flow from one LaunchedEffect
 * keyed on retryNonce: it builds a device id and name, then calls createTvLoginCode and
 * checkTvLoginStatus, which both go through postJson on the IO dispatcher. Progress is published
 * through a TvQrState held in Compose state. On approval, the returned custom token signs into
 * Firebase through a suspending wrapper, the user is synced through AllaAuthManager, and
 * onLoginSuccess is called. Any failure becomes an Error state, and its retry button increments
 * the nonce to restart everything.
 */
package com.zalnovik.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.data.auth.AllaAuthManager
import com.zalnovik.app.utils.createQrBitmap
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Poll period between status checks; the pending branch's fallback countdown subtracts 3 seconds
 * per poll to match this value.
 */
private const val POLL_DELAY_MS = 3000L
private val TV_CREATE_URL = InternalUrls.u00
private val TV_STATUS_URL = InternalUrls.u01

@Composable
fun TvQrLoginScreen(
    onLoginSuccess: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Key of the login effect: incrementing it cancels the running effect and starts over with a
    // fresh code. It is saveable, while state and expiresIn below use plain remember and restart
    // from Loading and 0 after recreation.
    var retryNonce by rememberSaveable { mutableIntStateOf(0) }
    var state by remember { mutableStateOf<TvQrState>(TvQrState.Loading) }
    // Seconds left on the current code, kept apart from Ready.expiresIn so the countdown can tick
    // without replacing the Ready state and its bitmap. Ready keeps only the initial value.
    var expiresIn by remember { mutableIntStateOf(0) }
    val retryFocusRequester = remember { FocusRequester() }

    // Back press goes to onBack in every state, including while a request is in flight; leaving
    // composition cancels the effect.
    BackHandler(onBack = onBack)

    LaunchedEffect(retryNonce) {
        // Reset on every restart, so a stale Error or Ready screen is not shown while the new code
        // is fetched.
        state = TvQrState.Loading
        try {
            val stableDeviceId = createStableDeviceId(context)
            val deviceName = createDeviceName()
            // postJson blocks on the network, so it must stay off the main thread.
            val created = withContext(Dispatchers.IO) {
                createTvLoginCode(stableDeviceId, deviceName)
            }
            // QR rendering is CPU work, so it runs on the Default dispatcher; 512 is the size
            // argument passed to createQrBitmap.
            val qrBitmap = withContext(Dispatchers.Default) {
                createQrBitmap(created.qrUrl, 512)
            }

            // Seeded from the create response, which falls back to 600 when the server omits
            // expires_in.
            expiresIn = created.expiresIn
            state = TvQrState.Ready(
                code = created.code,
                qrUrl = created.qrUrl,
                qrBitmap = qrBitmap,
                expiresIn = created.expiresIn,
            )

            // The loop also ends locally: starting from 600 with no server countdown, it stops
            // after 200 polls of 3 s each.
            while (expiresIn > 0) {
                // The delay comes first, so the first status check happens 3 s after the code is
                // shown; delay is cancellable, so a retry or leaving the screen stops polling
                // here.
                delay(POLL_DELAY_MS)
                val status = withContext(Dispatchers.IO) {
                    checkTvLoginStatus(stableDeviceId, created.code)
                }

                when (status.status) {
                    "approved" -> {
                        // An approval without a token is treated as a failure and reaches the
                        // catch below as an Error state.
                        val token = status.customToken
                            ?: throw IllegalStateException("Сервер не вернул Firebase custom token")
                        // Suspends until the Firebase task finishes; a failed sign-in throws here
                        // and is shown as an Error.
                        FirebaseAuth.getInstance().signInWithCustomTokenAwait(token)
                        // If this throws, onLoginSuccess is skipped and an Error is shown, even
                        // though the Firebase sign-in above has already completed.
                        AllaAuthManager.synchronizeCurrentUserWithServer(true)
                        onLoginSuccess()
                        // Ends the effect so no further polls run after success.
                        return@LaunchedEffect
                    }

                    "expired" -> {
                        expiresIn = 0
                        state = TvQrState.Error("Код истёк. Получите новый код.")
                        return@LaunchedEffect
                    }

                    "consumed", "cancelled" -> {
                        state = TvQrState.Error("Этот код уже недействителен.")
                        return@LaunchedEffect
                    }

                    // Without a server value, count down by the poll interval
                    "pending" -> expiresIn = status.expiresIn ?: (expiresIn - 3).coerceAtLeast(0)
                    else -> throw IllegalStateException("Неизвестный статус: ${status.status}")
                }
            }
            // Reached when the local countdown hits zero without a terminal status; it shows the
            // same message as a server-reported expiry.
            state = TvQrState.Error("Код истёк. Получите новый код.")
        } catch (cancelled: CancellationException) {
            // kotlinx coroutine cancellation is an alias of this class, so rethrowing keeps a
            // retry or a departure from the screen from being shown as an Error by the Throwable
            // catch below.
            throw cancelled
        } catch (error: Throwable) {
            // Server error codes thrown by the helpers, such as status_check_failed, appear here
            // verbatim; the fallback text covers exceptions that carry no message.
            state = TvQrState.Error(error.message ?: "Не удалось создать код входа")
        }
    }

    // Keyed on state, so it runs again on every transition but acts only when an Error appears.
    LaunchedEffect(state) {
        if (state is TvQrState.Error) {
            // The short wait gives the Error layout time to compose and attach retryFocusRequester
            // before focus is requested, so a D-pad user lands on the retry button.
            delay(150)
            retryFocusRequester.requestFocus()
        }
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    // Layers from back to front: the wallpaper image, a top-to-bottom darkening, a darkening of
    // the side edges, then the centered content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF080808)),
    ) {
        Image(
            painter = painterResource(id = R.drawable.tv_wall_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0.48f),
                            Color.Black.copy(alpha = 0.70f),
                            Color.Black.copy(alpha = 0.90f),
                        ),
                    ),
                ),
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0.30f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.30f),
                        ),
                    ),
                ),
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 48.dp, vertical = 36.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Reading the delegated state into a local value lets the Ready and Error branches
            // smart-cast it.
            when (val current = state) {
                TvQrState.Loading -> {
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(22.dp))
                            .background(Color(0xFF101014).copy(alpha = 0.92f))
                            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(22.dp))
                            .padding(horizontal = 46.dp, vertical = 36.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(color = Color(0xFFE50914))
                        Spacer(modifier = Modifier.height(20.dp))
                        Text(
                            text = "Создаём код входа…",
                            color = Color.White,
                            fontSize = 24.sp,
                        )
                    }
                }

                is TvQrState.Ready -> TvQrReadyContent(
                    ready = current,
                    expiresIn = expiresIn,
                    onBack = onBack,
                )

                is TvQrState.Error -> {
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(22.dp))
                            .background(Color(0xFF101014).copy(alpha = 0.94f))
                            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(22.dp))
                            .padding(horizontal = 44.dp, vertical = 38.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = "Не удалось выполнить вход",
                            color = Color.White,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(modifier = Modifier.height(14.dp))
                        Text(
                            text = current.message,
                            color = Color(0xFFBDBDBD),
                            fontSize = 20.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(modifier = Modifier.height(28.dp))
                        Row {
                            // Retry carries the focus requester, so it receives initial focus when
                            // an Error appears; each click restarts the login effect.
                            Button(
                                onClick = { retryNonce += 1 },
                                modifier = Modifier
                                    .focusRequester(retryFocusRequester)
                                    .focusable(),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFFE50914),
                                    contentColor = Color.White,
                                ),
                            ) {
                                Text("Повторить")
                            }
                            Spacer(modifier = Modifier.width(16.dp))
                            // Marked focusable so D-pad navigation can move to it from the retry
                            // button.
                            Button(
                                onClick = onBack,
                                modifier = Modifier.focusable(),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFF2A2A2A),
                                    contentColor = Color.White,
                                ),
                            ) {
                                Text("Назад")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the QR code on the left and the instructions, the code and the countdown on the right.
 * expiresIn is passed separately from ready so the countdown text recomposes after each poll while
 * the same bitmap is reused.
 */
@Composable
private fun TvQrReadyContent(
    ready: TvQrState.Ready,
    expiresIn: Int,
    onBack: () -> Unit,
) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(26.dp))
            .background(Color(0xFF101014).copy(alpha = 0.94f))
            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(26.dp))
            .padding(38.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The white padded box frames the QR image on a light background, so it keeps contrast
        // against the dark card.
        Box(
            modifier = Modifier
                .size(330.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                bitmap = ready.qrBitmap.asImageBitmap(),
                contentDescription = "QR-код для входа в ZalnoVik",
                modifier = Modifier.fillMaxSize(),
            )
        }

        Spacer(modifier = Modifier.width(44.dp))

        Column(
            modifier = Modifier.width(500.dp),
        ) {
            Text(
                text = "Войдите в ZalnoVik",
                color = Color.White,
                fontSize = 38.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Spacer(modifier = Modifier.height(18.dp))
            Text(
                text = "1. Откройте камеру на телефоне\n2. Наведите её на QR-код\n3. Подтвердите вход в аккаунт",
                color = Color(0xFFD0D0D0),
                fontSize = 22.sp,
                lineHeight = 32.sp,
            )
            Spacer(modifier = Modifier.height(28.dp))
            Text(
                text = "Или откройте tvlogin.example/tv и введите код",
                color = Color(0xFFAFAFAF),
                fontSize = 18.sp,
            )
            Spacer(modifier = Modifier.height(10.dp))
            // A six-character code is shown in two groups, for example "123456" becomes "123 456".
            Text(
                text = formatCode(ready.code),
                color = Color.White,
                fontSize = 48.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 8.sp,
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Turns red at 60 seconds or less: 61 shows "1:01" in gray, and 60 shows "1:00" in
            // red.
            Text(
                text = "Код действует ещё ${formatTime(expiresIn)}",
                color = if (expiresIn <= 60) Color(0xFFFF6B6B) else Color(0xFF9E9E9E),
                fontSize = 18.sp,
            )
            Spacer(modifier = Modifier.height(28.dp))
            Button(
                onClick = onBack,
                modifier = Modifier.focusable(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF292929),
                    contentColor = Color.White,
                ),
            ) {
                Text("Вернуться назад")
            }
        }
    }
}

/**
 * Posts the device id and name to the create endpoint. A result is returned only when success is
 * true, the code has exactly 6 characters and qr_url is not blank; otherwise it throws with the
 * server's error string or a default one.
 */
private fun createTvLoginCode(stableDeviceId: String, deviceName: String): TvLoginCode {
    val payload = JSONObject()
        .put("device_id", stableDeviceId)
        .put("device_name", deviceName)
    val json = postJson(TV_CREATE_URL, payload)
    if (json.optBoolean("success", false)) {
        val code = json.optString("code")
        val qrUrl = json.optString("qr_url")
        val expiresIn = json.optInt("expires_in", 600)
        // Guards the screen's assumptions: formatCode and the status requests rely on a
        // 6-character code, and the QR needs a non-empty URL.
        if (code.length != 6 || qrUrl.isBlank()) {
            throw IllegalStateException("Сервер вернул неправильные данные QR-входа")
        }
        return TvLoginCode(code = code, qrUrl = qrUrl, expiresIn = expiresIn)
    }
    throw IllegalStateException(json.optString("error", "create_code_failed"))
}

/**
 * Asks the status endpoint about a code. Missing fields get defaults: the status becomes pending,
 * expiresIn stays null unless the key exists (so the caller counts down locally), and a blank
 * token becomes null.
 */
private fun checkTvLoginStatus(stableDeviceId: String, code: String): TvStatusResponse {
    val payload = JSONObject()
        .put("device_id", stableDeviceId)
        .put("code", code)
    val json = postJson(TV_STATUS_URL, payload)
    if (json.optBoolean("success", false)) {
        return TvStatusResponse(
            status = json.optString("status", "pending"),
            expiresIn = if (json.has("expires_in")) json.optInt("expires_in") else null,
            customToken = json.optString("firebase_custom_token").takeIf { it.isNotBlank() },
        )
    }
    val error = json.optString("error", "status_check_failed")
    // An unknown code is reported as expired, so the screen shows the expiry message instead of a
    // raw error code.
    if (error == "code_not_found") return TvStatusResponse(status = "expired")
    throw IllegalStateException(error)
}

/**
 * Sends a JSON POST and parses the JSON reply; the call is blocking and throws on network errors,
 * on an empty body, on a body that isn't JSON, and on a non-2xx reply that lacks a success field.
 */
private fun postJson(endpoint: String, payload: JSONObject): JSONObject {
    val connection = URL(endpoint).openConnection() as HttpURLConnection
    try {
        connection.apply {
            requestMethod = "POST"
            // Connect timeout is 15 s and read timeout is 20 s; a slow server therefore surfaces
            // as an exception well before the code expires.
            connectTimeout = 15_000
            readTimeout = 20_000
            doOutput = true
            useCaches = false
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        // Writing the body before reading responseCode is required, because reading the response
        // code sends the request.
        connection.outputStream.use { output ->
            output.write(payload.toString().toByteArray(Charsets.UTF_8))
        }
        val statusCode = connection.responseCode
        // On a non-2xx status, the body is read from errorStream so the server's JSON error can
        // still reach the callers; errorStream can be null, and orEmpty then turns that into the
        // empty-response error.
        val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
        val raw = stream?.let { input ->
            input.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
        }.orEmpty()
        if (raw.isBlank()) {
            throw IllegalStateException("Пустой ответ сервера: HTTP $statusCode")
        }
        val json = JSONObject(raw)
        // A non-2xx reply that carries success is passed through, so callers can read its error
        // field, such as code_not_found.
        if (statusCode !in 200..299 && !json.has("success")) {
            throw IllegalStateException("Ошибка сервера: HTTP $statusCode")
        }
        return json
    } finally {
        // Disconnects on every path, including a parse failure or an exception thrown above.
        connection.disconnect()
    }
}

/**
 * Builds the id sent with every request. ANDROID_ID is stripped to letters, digits and ._:- and
 * capped at 100 characters; if at least 8 remain, the result is "android-tv-" plus that value.
 * Otherwise it falls back to the board and device names, where each disallowed character becomes a
 * dash, so a board "sm 1" with device "x" gives "android-tv-sm-1-x", capped at 128 characters.
 */
@SuppressLint("HardwareIds")
private fun createStableDeviceId(context: Context): String {
    val rawAndroidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    val cleanAndroidId = rawAndroidId.replace(Regex("[^A-Za-z0-9._:-]"), "").take(100)
    if (cleanAndroidId.length >= 8) return "android-tv-$cleanAndroidId"

    return "android-tv-${Build.BOARD}-${Build.DEVICE}"
        .replace(Regex("[^A-Za-z0-9._:-]"), "-")
        .take(128)
}

/**
 * Joins manufacturer and model into a display name, capitalizing the manufacturer's first letter.
 * distinct drops an exact repeat, so maker "acme" with model "Acme" gives "Acme"; if both are
 * blank the result is "Android TV", and the name is capped at 190 characters.
 */
private fun createDeviceName(): String {
    fun String.capitalizeRuLatin(): String = replaceFirstChar {
        if (it.isLowerCase()) it.titlecase() else it.toString()
    }
    val maker = Build.MANUFACTURER.trim().capitalizeRuLatin()
    val model = Build.MODEL.trim()
    return listOf(maker, model)
        .filter { it.isNotBlank() }
        .distinct()
        .joinToString(" ")
        .ifBlank { "Android TV" }
        .take(190)
}

/**
 * Codes that aren't six characters long are shown unchanged.
 */
private fun formatCode(code: String): String =
    if (code.length == 6) "${code.take(3)} ${code.takeLast(3)}" else code

/**
 * Negative input clamps to zero; for example, 125 gives "2:05" and -5 gives "0:00".
 */
private fun formatTime(totalSeconds: Int): String {
    val value = totalSeconds.coerceAtLeast(0)
    val minutes = value / 60
    val seconds = value % 60
    return "%d:%02d".format(minutes, seconds)
}

/**
 * Bridges the Firebase Task listeners into a suspend call. The isActive checks keep a listener
 * that fires after cancellation from resuming the continuation a second time.
 */
private suspend fun FirebaseAuth.signInWithCustomTokenAwait(token: String): AuthResult =
    suspendCancellableCoroutine { continuation ->
        signInWithCustomToken(token)
            .addOnSuccessListener { result ->
                if (continuation.isActive) continuation.resume(result)
            }
            .addOnFailureListener { error ->
                if (continuation.isActive) continuation.resumeWithException(error)
            }
    }

/**
 * Result of a successful create call after validation; expiresIn is in seconds.
 */
private data class TvLoginCode(
    val code: String,
    val qrUrl: String,
    val expiresIn: Int
)

/**
 * The three screen states; Ready holds a bitmap built once per code, so countdown updates don't
 * regenerate it.
 */
private sealed interface TvQrState {
    data object Loading : TvQrState
    data class Ready(
        val code: String,
        val qrUrl: String,
        val qrBitmap: Bitmap,
        val expiresIn: Int
    ) : TvQrState
    data class Error(val message: String) : TvQrState
}

/**
 * A null expiresIn means the server sent no countdown; a null customToken means the field was
 * missing or blank.
 */
private data class TvStatusResponse(
    val status: String,
    val expiresIn: Int? = null,
    val customToken: String? = null
)

/**
 * Delegates directly to createTvLoginCode without switching dispatcher, so the blocking request
 * runs on whichever dispatcher the caller uses.
 */
private suspend fun tvQrCreateLoginCode(deviceId: String, deviceName: String): TvLoginCode {
    return createTvLoginCode(deviceId, deviceName)
}

/**
 * Delegates to createQrBitmap with a size argument of 520 on the caller's dispatcher.
 */
private suspend fun tvQrLoadBitmap(created: TvLoginCode): Bitmap {
    return createQrBitmap(created.qrUrl, 520)
}

/**
 * Delegates to checkTvLoginStatus with the stored code, blocking on the caller's dispatcher.
 */
private suspend fun tvQrPollStatus(deviceId: String, created: TvLoginCode): TvStatusResponse {
    return checkTvLoginStatus(deviceId, created.code)
}

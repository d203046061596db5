/*
 * Plays a video page full screen inside a WebView, using the URL passed in the starting intent.
 * onCreate checks the URL and adds TV query parameters with addTvParams. It then sets orientation
 * by device class, and setupWebView loads generated HTML that wraps the URL in an iframe. A
 * fullscreen request from the page is shown as an overlay on the decor view, and closeCustomView
 * undoes it. Remote keys reach the iframe as postMessage commands through sendPlayerCommand.
 * webView is lateinit and may never be set if onCreate exits early, so later callbacks check
 * isInitialized first; the three customView fields are set together and cleared together.
 */
package com.zalnovik.app

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import kotlin.jvm.JvmStatic

class PlayerActivity : ComponentActivity() {

    private lateinit var webView: WebView
    /**
     * Holds the URL after addTvParams. It is assigned only when the incoming extra is non-blank,
     * and that happens before setupWebView reads it to build the iframe src.
     */
    private lateinit var videoUrl: String

    /**
     * Both device flags are computed once in onCreate. isPhoneDevice is true only when isTvDevice
     * is false, so at most one of them is set.
     */
    private var isPhoneDevice: Boolean = false
    private var isTvDevice: Boolean = false

    /**
     * Non-null exactly while a fullscreen overlay is shown. onShowCustomView rejects a second
     * request while it is set, and Back uses it to choose between closing the overlay and
     * finishing.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var customViewContainer: FrameLayout? = null

    companion object {
        @JvmStatic
        fun start(context: Context, url: String) {
            context.startActivity(
                Intent(context, PlayerActivity::class.java).apply {
                    putExtra("url", url)
                }
            )
        }

        @JvmStatic
        fun start(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, PlayerActivity::class.java).apply {
                    putExtra("url", url)
                    putExtra("title", title)
                }
            )
        }

        private fun addTvParams(url: String): String {
            return try {
                val uri = Uri.parse(url)
                val builder = uri.buildUpon()

                if (!hasParam(uri, "tvcontrol")) {
                    builder.appendQueryParameter("tvcontrol", "1")
                }

                if (!hasParam(uri, "traficontrol")) {
                    builder.appendQueryParameter("traficontrol", "1")
                }

                if (!hasParam(uri, "tv")) {
                    builder.appendQueryParameter("tv", "1")
                }

                if (!hasParam(uri, "device")) {
                    builder.appendQueryParameter("device", "tv")
                }

                if (!hasParam(uri, "platform")) {
                    builder.appendQueryParameter("platform", "androidtv")
                }

                builder.build().toString()
            } catch (_: Exception) {
                if (url.contains("?")) {
                    "$url&tvcontrol=1&traficontrol=1&tv=1&device=tv&platform=androidtv"
                } else {
                    "$url?tvcontrol=1&traficontrol=1&tv=1&device=tv&platform=androidtv"
                }
            }
        }

        private fun hasParam(uri: Uri, name: String): Boolean {
            // Tests whether the parameter is present, not what its value is, so tv=0 still counts
            // as present and is left unchanged.
            return uri.getQueryParameter(name) != null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // orEmpty turns a missing extra into an empty string, so the single isBlank check covers
        // both a missing URL and a whitespace-only URL.
        val incomingUrl = intent.getStringExtra("url").orEmpty()

        if (incomingUrl.isBlank()) {
            Toast.makeText(
                this,
                "Ссылка на видео недоступна",
                Toast.LENGTH_SHORT
            ).show()

            // Returning here leaves webView and videoUrl unassigned, and onDestroy still runs
            // after finish. That is why the lifecycle methods check webView with isInitialized
            // before using it.
            finish()
            return
        }

        videoUrl = addTvParams(incomingUrl)

        val title = intent.getStringExtra("title") ?: "Без названия"

        lifecycleScope.launch {
        }

        Log.d("PlayerDebug", "URL: $videoUrl")

        // The mask keeps only the device-type bits of uiMode, so night-mode bits don't affect the
        // TV comparison.
        val uiMode = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        val smallestScreenWidthDp = resources.configuration.smallestScreenWidthDp

        isTvDevice = uiMode == Configuration.UI_MODE_TYPE_TELEVISION
        // Uses 600dp as the threshold. A non-TV device with a smallest width of 411dp counts as a
        // phone and rotates freely, while one at 800dp is locked to landscape like a TV.
        isPhoneDevice = !isTvDevice && smallestScreenWidthDp < 600

        // Телефон вращается по датчику, остальные устройства держим горизонтально.
        requestedOrientation = if (isPhoneDevice) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // Window flags are set before setContentView. Keep-screen-on stops the display sleeping
        // during playback, for as long as the activity's window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_player_fullscreen)

        // The bars are hidden before the WebView is set up and loads the page.
        hideSystemUI()
        setupWebView()
    }

    private fun hideSystemUI() {
        // Swiping shows the bars only for a while. Other code calls this again after the page
        // loads, after an overlay closes and on resume, so the screen returns to full screen.
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun setupWebView() {
        // The !! requires the player layout to contain a WebView with this id; otherwise setup
        // fails here.
        webView = findViewById<WebView>(R.id.webView)!!

        webView.setBackgroundColor(Color.BLACK)
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.requestFocus()
        // Runs after webView is assigned, so the isInitialized guard in keepMouseCursorVisible
        // passes and the cursor listener is installed.
        keepMouseCursorVisible()

        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are enabled for this WebView because the video page runs inside an
        // iframe whose origin differs from the outer page.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            databaseEnabled = false
            // Lets the iframe start media without a tap. A TV remote gives no touch gesture for
            // the page to count.
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false

            allowFileAccess = false
            allowContentAccess = true

            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)

            textZoom = 100
            // Appends a suffix to the platform's default user agent instead of replacing it, so
            // the normal browser identification is kept.
            userAgentString = WebSettings.getDefaultUserAgent(this@PlayerActivity) + " ZalnoVik/1.0 AndroidTV"
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Accepts only one overlay at a time. A null view, or a request while one is already
            // shown, gets its callback told right away that the view is hidden, so the page isn't
            // left waiting.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (view == null) {
                    callback?.onCustomViewHidden()
                    return
                }

                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }

                customView = view
                customViewCallback = callback

                // The container is added straight to the decor view, on top of the content, so it
                // covers the whole window with a black background behind the video.
                val container = FrameLayout(this@PlayerActivity).apply {
                    setBackgroundColor(Color.BLACK)
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    addView(
                        view,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                    )
                }

                customViewContainer = container
                (window.decorView as ViewGroup).addView(container)

                // GONE hides the WebView and takes it out of layout while the overlay is shown.
                // closeCustomView makes it visible again.
                webView.visibility = View.GONE

                // Only phones are switched, to sensor landscape; TVs and tablets are already
                // locked to landscape. closeCustomView restores free rotation.
                if (isPhoneDevice) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }

                hideSystemUI()
            }

            override fun onHideCustomView() {
                closeCustomView()
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning false lets the WebView load every navigation itself, inside the
                // player, without handing it to another app.
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                Log.d("PlayerDebug", "Page finished loading")

                // Waits 400 ms after loading, then takes focus back for remote keys and hides the
                // bars again.
                webView.postDelayed(
                    {
                        webView.requestFocus()
                        hideSystemUI()
                    },
                    400
                )
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)

                Log.e("PlayerDebug", "WebView error: $errorCode - $description")

                Toast.makeText(
                    this@PlayerActivity,
                    "Ошибка загрузки плеера",
                    Toast.LENGTH_SHORT
                ).show()
            }

            // Returning true tells the WebView the app handled the render process loss. The
            // activity then finishes, because this WebView can no longer be used.
            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                Log.e("PlayerDebug", "WebView render process gone")

                Toast.makeText(
                    this@PlayerActivity,
                    "Плеер завис на слабом устройстве",
                    Toast.LENGTH_SHORT
                ).show()

                finish()
                return true
            }
        }

        // The URL goes into a double-quoted src attribute, so ampersand is escaped first; escaping
        // it after the quotes would double-escape the entities those steps produce. Example: a&b"c
        // becomes a&amp;b&quot;c.
        val safeUrl = videoUrl
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")

        // The iframe is fixed-position. In landscape it fills the screen. In portrait its height
        // is 56.25vw, which is 9/16 of the width: on a 400px-wide screen it is 225px tall. top 50%
        // with translateY(-50%) centres it vertically, and max-height stops it growing past the
        // viewport. The script listens in the capture phase and swallows the four media keys in
        // the page.
        val html = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta
                    name="viewport"
                    content="width=device-width,height=device-height,initial-scale=1.0,maximum-scale=1.0,user-scalable=no"
                >

                <style>
                    html,
                    body {
                        margin: 0;
                        padding: 0;
                        width: 100%;
                        height: 100%;
                        background: #000;
                        overflow: hidden;
                    }

                    * {
                        -webkit-tap-highlight-color: transparent;
                        outline: none;
                        cursor: auto !important;
                    }

                    iframe {
                        position: fixed;
                        border: 0;
                        background: #000;
                        transform: translateZ(0);
                    }

                    /* ТВ и горизонтальный телефон оставляем на весь экран. */
                    @media (orientation: landscape) {
                        iframe {
                            inset: 0;
                            width: 100%;
                            height: 100%;
                        }
                    }

                    /*
                     * Только вертикальный телефон:
                     * сам экран остаётся портретным, а плеер — горизонтальный 16:9
                     * и расположен строго по центру без растягивания.
                     */
                    @media (orientation: portrait) {
                        iframe {
                            left: 0;
                            top: 50%;
                            width: 100vw;
                            height: 56.25vw;
                            max-height: 100vh;
                            transform: translateY(-50%) translateZ(0);
                        }
                    }
                </style>
            </head>

            <body>
                <iframe
                    id="playerFrame"
                    src="$safeUrl"
                    allow="autoplay; fullscreen; encrypted-media; picture-in-picture"
                    allowfullscreen
                    scrolling="no">
                </iframe>

                <script>
                    // Не даём браузеру внутри WebView бесконечно ловить Stop/Media-кнопки.
                    document.addEventListener('keydown', function(e) {
                        var k = e.key || '';
                        if (
                            k === 'MediaStop' ||
                            k === 'MediaPlayPause' ||
                            k === 'MediaPause' ||
                            k === 'MediaPlay'
                        ) {
                            e.preventDefault();
                            e.stopPropagation();
                            return false;
                        }
                    }, true);
                </script>
            </body>
            </html>
        """.trimIndent()

        // Loads the generated HTML with a fixed base URL, which becomes the outer page's origin.
        // The iframe's own src is still the full video URL.
        webView.loadDataWithBaseURL(
            InternalUrls.u03,
            html,
            "text/html",
            "UTF-8",
            null
        )
    }

    /**
     * Sets the default pointer icon on the WebView. The listener sets it again on every mouse
     * hover or move, and once more 120 ms later if the view is still attached. It returns false,
     * so the WebView still receives the events. Each call replaces the listener, so the repeat
     * calls from onResume don't stack up.
     */
    private fun keepMouseCursorVisible() {
        if (!::webView.isInitialized) return

        val cursorIcon = android.view.PointerIcon.getSystemIcon(
            this,
            android.view.PointerIcon.TYPE_DEFAULT
        )

        webView.pointerIcon = cursorIcon

        webView.setOnGenericMotionListener { view, event ->
            val isMouse = event.source and
                android.view.InputDevice.SOURCE_MOUSE == android.view.InputDevice.SOURCE_MOUSE

            val isPointerMove =
                event.actionMasked == android.view.MotionEvent.ACTION_HOVER_MOVE ||
                event.actionMasked == android.view.MotionEvent.ACTION_HOVER_ENTER ||
                event.actionMasked == android.view.MotionEvent.ACTION_MOVE

            if (isMouse && isPointerMove) {
                view.pointerIcon = cursorIcon

                view.postDelayed({
                    if (view.isAttachedToWindow) {
                        view.pointerIcon = cursorIcon
                    }
                }, 120)
            }

            false
        }
    }

    /**
     * Can run when no overlay is shown: null fields skip the view removal and the callback.
     * runCatching drops any exception from removing the views, so the state reset below still
     * happens.
     */
    private fun closeCustomView() {
        customViewContainer?.let { container ->
            val root = window.decorView as? ViewGroup

            if (root != null) {
                runCatching {
                    container.removeAllViews()
                    root.removeView(container)
                }
            }
        }

        customView = null
        customViewContainer = null

        // The callback field is cleared before the callback is invoked, so a later closeCustomView
        // call won't invoke it a second time.
        val callback = customViewCallback
        customViewCallback = null
        callback?.onCustomViewHidden()

        if (::webView.isInitialized) {
            webView.visibility = View.VISIBLE
            webView.requestFocus()
        }

        // После полноэкранного видео телефон возвращаем в обычную ориентацию датчика.
        if (isPhoneDevice) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }

        hideSystemUI()
    }

    /**
     * Escapes text for a single-quoted JavaScript string literal. Backslashes are escaped first so
     * the backslashes added for quotes aren't doubled. Example: a'b becomes a\'b, a line feed
     * becomes \n, and carriage returns are dropped.
     */
    private fun escapeJsString(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "")
    }

    /**
     * Builds the JSON by string concatenation. api goes inside quotes, but value is inserted raw,
     * so a caller must pass JSON literal text such as 5 or "x" with its quotes. The callers in
     * this class pass only api.
     */
    private fun sendPlayerCommand(api: String, value: String? = null) {
        if (!::webView.isInitialized) return

        val payload = if (value == null) {
            """{"api":"$api"}"""
        } else {
            """{"api":"$api","value":$value}"""
        }

        val safePayload = escapeJsString(payload)

        // The same message is posted to the iframe twice, as a string and as a parsed object, with
        // target origin '*'. Both posts are wrapped in try blocks, so a missing frame or a parse
        // failure does nothing.
        val js = """
            (function() {
                try {
                    var frame = document.getElementById('playerFrame');
                    if (!frame || !frame.contentWindow) return;

                    var msg = '$safePayload';

                    // Некоторые iframe-плееры ждут строку.
                    frame.contentWindow.postMessage(msg, '*');

                    // Некоторые ждут объект.
                    try {
                        frame.contentWindow.postMessage(JSON.parse(msg), '*');
                    } catch (e) {}
                } catch (e) {}
            })();
        """.trimIndent()

        // The null callback means the script's result is ignored. The only effect is the
        // postMessage calls inside the iframe.
        webView.evaluateJavascript(js, null)
    }

    private fun sendStopToPlayer() {
        // Two command names are sent so that a player that understands either one reacts. Focus
        // goes back to the WebView afterwards.
        sendPlayerCommand("pause")
        sendPlayerCommand("stop")

        webView.requestFocus()
    }

    private fun sendPlayPauseToPlayer() {
        // Sends two names for the same toggle, like the stop path, then restores focus.
        sendPlayerCommand("toggle")
        sendPlayerCommand("play_pause")
        webView.requestFocus()
    }

    /**
     * Runs before the normal dispatch to views. Each key handled here is consumed on both down and
     * up, but acts only on the first down with repeatCount 0, so holding a key doesn't toggle
     * playback over and over. Back closes the overlay if one is shown, and only finishes when none
     * is.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        val isDown = event.action == KeyEvent.ACTION_DOWN
        val firstDown = isDown && event.repeatCount == 0

        // Системная кнопка "Назад" в телевизоре
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (firstDown) {
                if (customView != null) {
                    closeCustomView()
                } else {
                    finish()
                }
            }

            return true
        }

        // Пробел / PLAY / PAUSE / MEDIA PLAY PAUSE -> Пауза и запуск
        if (
            keyCode == KeyEvent.KEYCODE_SPACE ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
        ) {
            if (firstDown) {
                sendPlayPauseToPlayer()
            }

            return true
        }

        // Кнопка STOP / B -> пауза и остановка
        if (
            keyCode == KeyEvent.KEYCODE_MEDIA_STOP ||
            keyCode == KeyEvent.KEYCODE_BUTTON_B
        ) {
            if (firstDown) {
                sendStopToPlayer()
            }

            return true
        }

        // All other keys, such as the D-pad, go through the normal dispatch and so reach the
        // WebView.
        return super.dispatchKeyEvent(event)
    }

    override fun onResume() {
        super.onResume()

        // Guarded because onCreate may have finished before the WebView was set up. The cursor
        // listener is installed again each time the activity resumes.
        if (::webView.isInitialized) {
            webView.onResume()
            webView.requestFocus()
            keepMouseCursorVisible()
        }

        hideSystemUI()
    }

    override fun onPause() {
        if (::webView.isInitialized) {
            // При сворачивании активити отправляем плееру паузу.
            sendPlayerCommand("pause")

            webView.onPause()
        }

        super.onPause()
    }

    override fun onDestroy() {
        // Removes the overlay from whatever parent holds it and clears the fields, without
        // invoking the custom view callback as closeCustomView does.
        customViewContainer?.let { container ->
            (container.parent as? ViewGroup)?.removeView(container)
            container.removeAllViews()
        }

        customView = null
        customViewContainer = null
        customViewCallback = null

        if (::webView.isInitialized) {
            try {
                // Teardown goes in order: stop loading, navigate away, clear history, remove child
                // views, then destroy. Any exception in these steps is swallowed, so
                // super.onDestroy still runs.
                webView.stopLoading()
                webView.loadUrl(
                    intArrayOf(60, 63, 50, 40, 41, 103, 63, 49, 60, 51, 54)
                        .map { (it xor 0x5d).toChar() }
                        .joinToString("")
                )
                webView.clearHistory()
                webView.removeAllViews()
                webView.destroy()
            } catch (_: Exception) {
            }
        }

        super.onDestroy()
    }
}

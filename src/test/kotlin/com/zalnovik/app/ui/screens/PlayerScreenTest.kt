/*
 * Checks that PlayerScreen, given a URL after the same encode and decode the "player/{url}" route
 * applies, shows its title and back button and embeds a WebView. That WebView must load exactly
 * the original URL with JavaScript and DOM storage turned on.
 */
package com.zalnovik.app.ui.screens

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.navigation.compose.rememberNavController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Walks the view tree depth-first and returns the first WebView it meets, or null when the
     * tree holds none.
     */
    private fun find(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    @Test
    fun showsWebViewLoadingTheDecodedUrl() {
        // The query's & and = would be escaped by URLEncoder, so the round trip has to restore
        // them for the loaded URL to match.
        val url = "https://player.example/embed/7?s=1&e=2"
        // The route argument as AppNavigation receives and decodes it ("player/{url}").
        val decoded = URLDecoder.decode(URLEncoder.encode(url, "UTF-8"), "UTF-8")
        compose.setContent { PlayerScreen(rememberNavController(), decoded) }

        compose.onNodeWithText("Streaming").assertExists()
        compose.onNodeWithContentDescription("Kembali").assertExists()
        // The !! fails the test with a NullPointerException if PlayerScreen added no WebView to
        // the window.
        val web = find(compose.activity.window.decorView)!!
        // lastLoadedUrl comes from Robolectric's WebView shadow, which records the URL the screen
        // passed to loadUrl.
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
    }
}

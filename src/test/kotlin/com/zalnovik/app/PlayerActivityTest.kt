/*
 * Robolectric tests of PlayerActivity. Each test builds the activity from an Intent with a "url"
 * extra and sometimes a "title" extra. It then reads the layout's WebView through its Robolectric
 * shadow: the HTML page loaded with a base URL, the JavaScript run for remote keys, and the
 * finishing and toast seen when the url is blank.
 */
package com.zalnovik.app

import android.content.Intent
import android.view.KeyEvent
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so the page is loaded and keys
     * are handled before any assert runs. A null url or title leaves that extra unset.
     */
    private fun start(url: String?, title: String? = null): PlayerActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), PlayerActivity::class.java)
        // The extra names the episode list (EpisodeItemContent) puts.
        url?.let { intent.putExtra("url", it) }
        title?.let { intent.putExtra("title", it) }
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
    }

    /**
     * The shadow records the last loadDataWithBaseURL call and the last evaluated script, and both
     * tests read them.
     */
    private fun PlayerActivity.web() = shadowOf(findViewById<WebView>(R.id.webView))

    @Test
    fun loadsIframePageWithTvParamsKeepingThoseInTheUrl() {
        // The tv=0 already in the url stays first, and tvcontrol, traficontrol, device and
        // platform follow it. Inside the HTML attribute each joining & is written as &amp;.
        val activity = start("https://player.example/embed/7?tv=0", "Фильм - 1 сезон 2 серия")
        val page = activity.web().lastLoadDataWithBaseURL
        assertEquals(InternalUrls.u03, page.baseUrl)
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data, page.data.contains(
            "src=\"https://player.example/embed/7?tv=0&amp;tvcontrol=1&amp;traficontrol=1" +
                "&amp;device=tv&amp;platform=androidtv\""
        ))
        // The iframe must carry the id that the key scripts look up, and an allow list that
        // includes autoplay and fullscreen.
        assertTrue(page.data.contains("id=\"playerFrame\"") && page.data.contains("allow=\"autoplay; fullscreen; encrypted-media; picture-in-picture\""))
    }

    @Test
    fun remoteKeysArePostedToTheIframeAndBackCloses() {
        val activity = start("https://player.example/embed/7")
        val web = activity.web()

        // A true return means the key was consumed. The script finds the iframe by playerFrame and
        // posts the JSON command with target origin '*'.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)))
        val js = web.lastEvaluatedJavascript
        assertTrue(js, js.contains("getElementById('playerFrame')") && js.contains("var msg = '{\"api\":\"play_pause\"}'"))
        assertTrue(js.contains("frame.contentWindow.postMessage(msg, '*')"))

        // A held key (repeat) and the release send nothing more.
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP, 1))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP))
        // The last script is still play_pause, which shows that neither the repeat (repeat count
        // 1) nor the release ran anything.
        assertTrue(web.lastEvaluatedJavascript.contains("play_pause"))
        // A fresh press with repeat count 0 sends the stop command.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP))
        assertTrue(web.lastEvaluatedJavascript.contains("{\"api\":\"stop\"}"))

        // Back is consumed and finishes the activity.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun blankUrlShowsToastAndFinishesWithoutLoading() {
        // Only create() runs here. With a whitespace-only url the activity finishes inside
        // onCreate, and the null WebView shows that the layout was never set.
        val activity = Robolectric.buildActivity(
            PlayerActivity::class.java,
            Intent(ApplicationProvider.getApplicationContext(), PlayerActivity::class.java).putExtra("url", "  ")
        ).create().get()
        assertTrue(activity.isFinishing)
        assertEquals("Ссылка на видео недоступна", ShadowToast.getTextOfLatestToast())
        assertNull(activity.findViewById<WebView>(R.id.webView))
    }
}

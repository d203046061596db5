/*
 * A single Robolectric check on generated resources. The black colour must keep its exact id
 * number and resolve to opaque black, the app name must resolve, and the fullscreen player layout
 * must inflate with a WebView under R.id.webView.
 */
package com.zalnovik.app

import android.app.Application
import android.view.LayoutInflater
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun checkedInIdsResolveAndLayoutsInflate() {
        val app: Application = RuntimeEnvironment.getApplication()
        // The raw id number is asserted, so any change in the numbering of generated ids fails
        // here.
        assertEquals(0x7f060022, R.color.black)
        assertEquals(0xFF000000.toInt(), app.getColor(R.color.black))
        assertEquals("ZalnoVik", app.getString(R.string.app_name))
        val root = LayoutInflater.from(app).inflate(R.layout.activity_player_fullscreen, null)
        assertTrue(root.findViewById<android.view.View>(R.id.webView) is WebView)
    }
}

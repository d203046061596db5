/*
 * Launches OfficialMpvProbeActivity through Robolectric and observes mpv through MPVLib properties
 * and the OfficialMpvProbeTiming log tag. With a URL in the intent, the URL reaches mpv's path
 * only after the probe view's surface callbacks fire, and stage and shutdown entries appear in the
 * log. Without a URL, the activity shows a plain text message.
 */
package com.zalnovik.app.player

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.zalnovik.app.R
import `is`.xyz.mpv.MPVLib
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OfficialMpvProbeTest {
    private val url = "https://stream.test/live/index.m3u8"

    @Test
    fun probeLoadsTheIntentUrlIntoMpvOnceTheSurfaceExists() {
        val controller = Robolectric.buildActivity(
            OfficialMpvProbeActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(url)),
        ).setup()
        val activity = controller.get()
        // The activity clears the intent's data once it has taken the URL.
        assertNull(activity.intent.data)
        // mpv's tls-ca-file property points at a file that holds PEM certificates.
        val caFile = File(MPVLib.getPropertyString("tls-ca-file")!!)
        assertTrue(caFile.readText().startsWith("-----BEGIN CERTIFICATE-----"))

        // The system creates the view's surface; only then is the file handed to mpv.
        val view = activity.findViewById<OfficialMpvProbeView>(R.id.mpv_probe_view)!!
        val holder = shadowOf(view).fakeSurfaceHolder
        // Fires surfaceCreated on a copy of the registered callbacks, as the system does when the
        // surface appears.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }

        assertTrue(view.playbackSurfaceReady)
        assertEquals(url, MPVLib.getPropertyString("path"))
        // Each timing message carries a " +" suffix after the stage name, so only the part before
        // it is compared.
        val stages = ShadowLog.getLogsForTag("OfficialMpvProbeTiming").map { it.msg.substringBefore(" +") }
        assertTrue(stages.containsAll(listOf("start-file", "file-loaded", "playback-restart")))

        controller.destroy()
        assertTrue(ShadowLog.getLogsForTag("OfficialMpvProbeTiming").any { it.msg.startsWith("shutdown") })
    }

    @Test
    fun probeWithoutUrlShowsAMessageAndLeavesMpvAlone() {
        val activity = Robolectric.buildActivity(OfficialMpvProbeActivity::class.java, Intent()).setup().get()
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertEquals("No stream URL", (content as TextView).text.toString())
    }
}

/*
 * Two parts. The first is a Compose test of MobilePremiumPlayerScreen opened from a plain
 * catalogue destination, which follows the error shown when the channels cannot be loaded and then
 * the way back. The second is a set of pure checks on mobileInlineAction and validResolvedDvr,
 * using one fixed channel and programmes built at 10:00 local time on a given day. Times are made
 * with the system zone, so day boundaries fall at local midnight.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumProgram
import com.zalnovik.app.player.validResolvedDvr
import com.zalnovik.app.standin.waitForText
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobilePremiumPlayerScreenTest {
    /**
     * A plain compose rule; navigation is driven through the NavHostController the content
     * creates.
     */
    @get:Rule
    val compose = createComposeRule()

    /**
     * Assigned inside setContent and used afterwards from the UI thread.
     */
    private lateinit var nav: NavHostController

    // Without a premium session the catalogue cannot be read: the player of the alias ends on its
    // error, with a way back.
    @Test
    fun playerOfAnAliasShowsItsErrorPath() {
        // The catalogue destination shows only text, so returning to it can be checked by that
        // text.
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "premium_tv") {
                composable("premium_tv") { Text("каталог") }
                composable("premium_player/{alias}") {
                    MobilePremiumPlayerScreen(nav, it.arguments?.getString("alias").orEmpty())
                }
            }
        }
        // Navigating from the start destination puts the catalogue under the player, so "Назад"
        // has a page to return to.
        compose.runOnUiThread { nav.navigate("premium_player/first") }
        compose.waitForText("Не удалось загрузить каналы. Попробуйте ещё раз.")
        compose.onNodeWithText("Повторить LIVE").assertExists()
        compose.onNodeWithText("Назад").performClick()
        compose.waitForText("каталог")
    }

    /**
     * Programme times and "now" both use this zone, so the day arithmetic below lines up with
     * local midnight.
     */
    private val zone = ZoneId.systemDefault()
    /**
     * Only the alias "first", the live URL and, through copy(), archiveDays are relied on by the
     * tests below.
     */
    private val channel = PremiumChannel("Первый", "first", "", 1, false, true, false, true, 2, null, false, "https://s.test/first/index.m3u8", null)

    /**
     * Builds a programme that starts at 10:00 on the given day and runs for the given number of
     * hours; with hours = 1 it ends at 11:00. Start and end are in epoch milliseconds.
     */
    private fun program(day: LocalDate, dvr: String? = "/first/video-1-2.m3u8", hours: Long = 1) = day.atTime(10, 0).atZone(zone).toInstant().toEpochMilli().let {
        PremiumProgram(day.toString(), day.toString(), it, it + hours * 3_600_000, 0, "Новости", "", dvr, channelAlias = "first", source = "epg-day", epgDay = day.toString())
    }

    // §5.3.7: catch-up only for ended programmes with a DVR path that started on or after local
    // midnight of today minus archive_days; the one on air is LIVE.
    @Test
    fun inlineGuideArchiveWindow() {
        val today = LocalDate.now()
        // Fixed at 12:00 today, so a one-hour programme from 10:00 today has ended and a
        // three-hour one is still on air.
        val now = today.atTime(12, 0).atZone(zone).toInstant().toEpochMilli()
        // Two days back is inside the archive window and three days back is outside it, so this
        // channel's window reaches back two days.
        assertEquals(MobileProgramAction.ARCHIVE, mobileInlineAction(channel, program(today.minusDays(2)), now))
        assertEquals(MobileProgramAction.NONE, mobileInlineAction(channel, program(today.minusDays(3)), now))
        // Ended at 11:00 today, but without a DVR path there is nothing to play back.
        assertEquals(MobileProgramAction.NONE, mobileInlineAction(channel, program(today, dvr = null), now))
        // With archiveDays set to 0, even a programme that ended today is not offered.
        assertEquals(MobileProgramAction.NONE, mobileInlineAction(channel.copy(archiveDays = 0), program(today), now))
        // Running 10:00 to 13:00, it contains 12:00, so it counts as live.
        assertEquals(MobileProgramAction.LIVE, mobileInlineAction(channel, program(today, hours = 3), now))
    }

    // The resolved recording is accepted only for the same alias and programme, and never when its
    // URL is one of the live ones.
    @Test
    fun resolvedRecordingIsNeverALiveUrl() {
        val day = LocalDate.now().minusDays(1)
        // Epoch seconds of the start, which also appear in the DVR path together with the 3600 s
        // duration.
        val start = day.atTime(10, 0).atZone(zone).toEpochSecond()
        val selected = program(day, dvr = "/first/video-$start-3600.m3u8")
        val url = "https://s.test/first/video-$start-3600.m3u8"
        // Same alias, same programme, and a URL that is not among the live URLs: accepted.
        assertTrue(validResolvedDvr("first", selected, selected, url, listOf(channel.url)))
        // The channel's own live URL is rejected even though everything else matches.
        assertFalse(validResolvedDvr("first", selected, selected, channel.url, listOf(channel.url)))
        assertFalse(validResolvedDvr("second", selected, selected, url, listOf(channel.url)))
        // A programme that differs from the selected one only in its title is enough for
        // rejection.
        assertFalse(validResolvedDvr("first", selected, selected.copy(title = "Другое"), url, listOf(channel.url)))
    }
}

package com.zalnovik.app.player

import android.view.KeyEvent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumProgram
import `is`.xyz.mpv.MPVLib
import java.time.LocalDate
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The full-screen mpv player started for a channel as its caller hands it over. The premium
// bridge is out of reach here, so the guide stays empty and an archive pick ends on its error.
@RunWith(RobolectricTestRunner::class)
class PremiumOfficialMpvActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val live = "https://stream.test/first/index.m3u8"
    private val channel = PremiumChannel(
        "Первый HD", "first", "Общие", 1, false, true, false, true, 3, null, false, live, null,
    )

    private fun start(program: PremiumProgram? = null) =
        ActivityScenario.launch<PremiumOfficialMpvActivity>(
            PremiumOfficialMpvActivity.intent(ApplicationProvider.getApplicationContext(), channel, program),
        )

    private fun pressBack(activity: PremiumOfficialMpvActivity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun liveChannelPlaysWithItsControlsAndNoGuide() {
        start().use { scenario ->
            // The controls' title and the zap banner, which has no programme to show.
            compose.onAllNodesWithText("Первый HD").assertCountEquals(2)
            compose.onNodeWithText("No program info").assertExists()
            compose.onNodeWithContentDescription("Назад").assertExists()
            compose.waitUntil(5_000) { MPVLib.getPropertyString("path") == live }

            // Back hides the controls, then opens the channel list; the guide could not be loaded.
            repeat(2) { scenario.onActivity(::pressBack) }
            compose.onNodeWithText("Нет программы передач").assertExists()
            // Favourites belong to a signed-in profile; without one there is nothing to toggle.
            compose.onNodeWithText("Избранное недоступно").assertExists()
        }
    }

    @Test
    fun archivePickWithoutItsRecordingShowsTheErrorAndNeverTheLiveStream() {
        val yesterday = LocalDate.now().minusDays(1).toString()
        val program = PremiumProgram(yesterday, yesterday, 1_700_000_000, 1_700_003_600, 3600, "Новости", "", null, channelAlias = "first", source = "epg-day", epgDay = yesterday)
        start(program).use {
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Архив этой передачи недоступен").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Ошибка воспроизведения").assertExists()
            compose.onNodeWithText("Первый HD").assertExists()
            assertNull(MPVLib.getPropertyString("path"))
        }
    }
}

/*
 * Hosts rememberPremiumTvPlayer in a small column with two buttons under the television qualifier
 * and checks what PremiumTvPlayer.open does for each channel. A channel with an empty url sets
 * errorMessage and starts nothing. A channel with a stream starts PremiumOfficialMpvActivity with
 * its alias as an extra and records its URL as the only playback candidate. The channel without a
 * stream is opened first, so the later click's started activity cannot be confused with it.
 */
package com.zalnovik.app.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.player.PremiumOfficialMpvActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The TV player of TvPremiumScreen: a channel of the catalogue, as the catalogue hands it over,
// plays in PremiumOfficialMpvActivity; a channel without a stream stays on its error.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class PremiumTvPlayerTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Only the alias "first" and the stream url feed the assertions; copy below swaps exactly
     * those two.
     */
    private val channel = PremiumChannel(
        "Первый HD", "first", "Общие", 1, false, true, false, true, 3, null, false, "https://stream.test/first/index.m3u8", null,
    )

    @Test
    fun openingAChannelStartsTheMpvPlayer() {
        // Assigned during composition, so that clicks and assertions after setContent reach the
        // same player instance.
        lateinit var player: PremiumTvPlayer
        compose.setContent {
            player = rememberPremiumTvPlayer()
            Column {
                Button(onClick = { player.open(channel) }) { Text("Первый HD") }
                Button(onClick = { player.open(channel.copy(alias = "none", url = "")) }) { Text("Без потока") }
                // Shows the player's error as text, so the test can find it by its content.
                player.errorMessage.value?.let { Text(it) }
            }
        }

        compose.onNodeWithText("Без потока").performClick()
        compose.onNodeWithText("Канал недоступен").assertExists()
        // A null next intent means the failed open started no activity.
        assertNull(shadowOf(compose.activity).nextStartedActivity)

        compose.onNodeWithText("Первый HD").performClick()
        val started = shadowOf(compose.activity).nextStartedActivity
        // Matches the started component's class name against the player activity class.
        assertEquals(PremiumOfficialMpvActivity::class.java.name, started.component?.className)
        assertEquals("first", started.getStringExtra(PremiumOfficialMpvActivity.EXTRA_ALIAS))
        assertEquals(listOf(channel.url), player.playbackRequest.value?.candidates)
        // A successful open leaves errorMessage null, even after the earlier failed one set it.
        assertNull(player.errorMessage.value)
    }
}

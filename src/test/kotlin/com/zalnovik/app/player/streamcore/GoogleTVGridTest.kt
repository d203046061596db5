/*
 * Renders GoogleTVGrid with two columns, 4 dp spacing and three 10 dp boxes, then reads each box's
 * position in the root by its test tag.
 */
package com.zalnovik.app.player.streamcore

import android.app.Application
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The TV grid lays its items out in the given number of columns.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GoogleTVGridTest {
    @get:Rule
    val compose = createComposeRule()

    @Test fun itemsFillRowsOfTheGivenColumns() {
        compose.setContent {
            GoogleTVGrid(columns = 2, spacing = 4.dp) {
                repeat(3) { Box(Modifier.size(10.dp).testTag("item$it")) }
            }
        }
        val bounds = (0..2).map { compose.onNodeWithTag("item$it").getUnclippedBoundsInRoot() }
        // A 10 dp item plus 4 dp spacing puts the second column at 14 dp. The third item wraps to
        // the second row, at left 0 and top 14 dp.
        assertEquals(listOf(0.dp, 14.dp, 0.dp), bounds.map { it.left })
        assertEquals(listOf(0.dp, 0.dp, 14.dp), bounds.map { it.top })
    }
}

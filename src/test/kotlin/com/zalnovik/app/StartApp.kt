/*
 * The program reads the standin system property to choose between a running CatalogServer and an
 * origin where nothing listens. It hands that origin to the app through pointAppAt before
 * launching, because MainActivity connects as soon as it starts. After waiting for one of two
 * texts, it walks every semantics node for its text and renders the decor view to a PNG. The
 * finally block closes the activity and stops any server, even when the wait times out.
 */
package com.zalnovik.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.zalnovik.app.standin.CatalogServer
import com.zalnovik.app.standin.pointAppAt
import com.zalnovik.app.standin.unreachableOrigin
import com.zalnovik.app.standin.waitForText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The README's start command (not a test: surefire's patterns skip the name). Starts the stand-in server
// (or, with -Dstandin=off, points at a port where nothing listens), launches MainActivity, waits for home
// (or the connection error), prints every text on the screen and writes target/start-screen.png.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * An empty rule is used because ActivityScenario launches the activity, not the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // Any value other than "off", and no value at all, starts a server.
        val server = if (System.getProperty("standin") == "off") null else CatalogServer().start()
        pointAppAt(server?.origin ?: unreachableOrigin())
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        try {
            // The awaited text depends on the mode: the retry button when nothing listens, and a
            // home row title when a server answers.
            compose.waitForText(if (server == null) "Повторить подключение" else "Премьера недели")
            compose.waitForIdle()
            println("--- screen texts (${server?.origin ?: "no server"}) ---")
            // The matcher accepts every node, and the unmerged tree lists texts that merged nodes
            // would combine. Each node adds its Text list and any EditableText, and blank strings
            // are dropped.
            compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                    listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)) }
                .map { it.text }.filter { it.isNotBlank() }.forEach(::println)
            val png = File("target/start-screen.png").absoluteFile
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's laid-out size. The class's NATIVE graphics
                // mode lets draw() produce real pixels.
                val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(image))
                // PNG is lossless, so the quality value of 100 has no effect.
                png.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("--- screenshot: ${png.path}")
        } finally { scenario.close(); server?.stop() }
    }
}

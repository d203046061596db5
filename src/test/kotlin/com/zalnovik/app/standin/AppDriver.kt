package com.zalnovik.app.standin

import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.zalnovik.app.MainActivity
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Drives MainActivity as a user does, without the Compose test rule: under that rule a screen's coroutine
 * goes on on the thread of its last network call, where navigation may not run. The main looper is
 * advanced by hand, and the screen is read from the merged semantics tree of every Compose window
 * (dialogs included, the newest first).
 */
class AppDriver {
    private val roots = CopyOnWriteArrayList<ViewRootForTest>()
    private val controller = run {
        resetComposeDispatcher()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    val activity: MainActivity get() = controller.get()

    private fun SemanticsNode.tree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.tree() }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun nodes() = roots.filter { it.view.isAttachedToWindow }.reversed()
        .flatMap { it.semanticsOwner.rootSemanticsNode.tree() }

    /** Lets the app run for 50 ms of its clock (frames, posted work) while its threads work. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }

    /** Waits up to 20 s for a node whose text or description is [text] (or holds it, with [substring]). */
    fun waitFor(text: String, substring: Boolean = false): SemanticsNode = await("\"$text\" is not shown") {
        nodes().firstOrNull { node -> node.texts().any { if (substring) text in it else it == text } }
    }

    /** Clicks the node showing [text] (or its clickable parent) once it is enabled. */
    fun click(text: String) {
        val node = await("\"$text\" is not enabled") {
            generateSequence(waitFor(text)) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
                ?.takeIf { it.config.getOrNull(SemanticsProperties.Disabled) == null }
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun <T : Any> await(failure: String, find: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            find()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "$failure; the screen shows ${nodes().flatMap { it.texts() }}" }
            idle()
        }
    }

    fun type(field: String, text: String) {
        waitFor(field).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    fun close() {
        controller.pause().stop().destroy()
        ViewRootForTest.onViewCreatedCallback = null
        idle()
    }

    /**
     * Robolectric gives each test a new Choreographer, while Compose keeps its main dispatcher for the process
     * (ComposeDispatcherRepair runs what an earlier test left posted): point it at this test's Choreographer.
     */
    private fun resetComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
    }
}

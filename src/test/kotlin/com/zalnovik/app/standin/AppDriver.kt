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
        // Robolectric gives each test a new Choreographer and an emptied main looper, while Compose keeps
        // its main dispatcher for the process: point it at this test's Choreographer, with nothing pending.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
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

    /** Lets the app run for [millis] of its clock (frames, posted work) while its threads work. */
    fun idle(millis: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        Thread.sleep(5)
    }

    /** Waits up to 20 s for a node whose text or description is [text] (or holds it, with [substring]). */
    fun waitFor(text: String, substring: Boolean = false): SemanticsNode {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            nodes().firstOrNull { node -> node.texts().any { if (substring) text in it else it == text } }?.let { return it }
            check(System.currentTimeMillis() < deadline) { "\"$text\" is not shown; the screen shows ${nodes().flatMap { it.texts() }}" }
            idle()
        }
    }

    fun shows(text: String) = nodes().any { node -> node.texts().any { text in it } }

    fun click(text: String) {
        var node: SemanticsNode? = waitFor(text)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun type(field: String, text: String) {
        waitFor(field).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    fun close() = controller.pause().stop().destroy().also { ViewRootForTest.onViewCreatedCallback = null }
}

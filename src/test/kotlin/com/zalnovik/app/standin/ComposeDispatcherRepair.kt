package com.zalnovik.app.standin

import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.util.ReflectionHelpers

/**
 * Compose keeps its main dispatcher, and with it the sender of snapshot changes, for the process, while
 * Robolectric empties the main looper as each test starts. A dispatch that a test left posted is lost, the
 * dispatcher takes itself for scheduled, and every later test waits for Compose to go idle in vain. Before
 * each test this runs the lost dispatch (a no-op when none waits), so the dispatcher posts again.
 */
class ComposeDispatcherRepair : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val main: Lazy<*> = ReflectionHelpers.getStaticField(AndroidUiDispatcher::class.java, "Main\$delegate")
        if (!main.isInitialized()) return
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        ReflectionHelpers.getField<Runnable>(dispatcher, "dispatchCallback").run()
    }
}

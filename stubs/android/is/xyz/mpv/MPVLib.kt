// Stand-in for mpv-android's is.xyz.mpv.MPVLib: the libmpv binding is native and no Maven registry serves it.
// Written from the app's callers only. It keeps the options and properties set and reports
// the events of a load ("loadfile"), a stop and a shutdown to the observers; it decodes and shows nothing.
// Event ids are those of libmpv's public client API (mpv_event_id).
package `is`.xyz.mpv

import android.content.Context
import android.view.Surface

object MPVLib {
    interface EventObserver {
        fun eventProperty(property: String)
        fun eventProperty(property: String, value: Long)
        fun eventProperty(property: String, value: Boolean)
        fun eventProperty(property: String, value: String)
        fun eventProperty(property: String, value: Double)
        fun event(eventId: Int)
    }

    object MpvEvent {
        const val MPV_EVENT_SHUTDOWN = 1
        const val MPV_EVENT_START_FILE = 6
        const val MPV_EVENT_END_FILE = 7
        const val MPV_EVENT_FILE_LOADED = 8
        const val MPV_EVENT_VIDEO_RECONFIG = 17
        const val MPV_EVENT_PLAYBACK_RESTART = 21
    }

    private val values = HashMap<String, Any>()
    private val observers = ArrayList<EventObserver>()
    private var surface: Surface? = null

    @Synchronized fun create(context: Context) { values.clear(); surface = null }
    // Options set before init() stay in force; there is no core to start.
    fun init() {}

    @Synchronized fun destroy() {
        event(MpvEvent.MPV_EVENT_SHUTDOWN)
        values.clear(); surface = null
    }

    // Nullable: under a test host (Robolectric) a SurfaceHolder hands out no Surface.
    @Synchronized fun attachSurface(surface: Surface?) { this.surface = surface }
    @Synchronized fun detachSurface() { surface = null }

    @Synchronized fun addObserver(observer: EventObserver) { observers.add(observer) }
    @Synchronized fun removeObserver(observer: EventObserver) { observers.remove(observer) }

    @Synchronized fun setOptionString(name: String, value: String) { values[name] = value }
    @Synchronized fun setPropertyString(name: String, value: String) { values[name] = value }
    @Synchronized fun setPropertyBoolean(name: String, value: Boolean) { values[name] = value }

    @Synchronized fun getPropertyString(name: String): String? = when (val value = values[name]) {
        is Boolean -> if (value) "yes" else "no"
        else -> value?.toString()
    }

    @Synchronized fun getPropertyBoolean(name: String): Boolean? = when (val value = values[name]) {
        is Boolean -> value
        "yes" -> true
        "no" -> false
        else -> null
    }

    @Synchronized fun getPropertyDouble(name: String): Double? = when (val value = values[name]) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }

    @Synchronized fun command(cmd: Array<String>) {
        when (cmd.firstOrNull()) {
            "loadfile" -> {
                if (values.containsKey("path")) endFile()
                event(MpvEvent.MPV_EVENT_START_FILE)
                values["path"] = cmd[1]
                values["time-pos"] = 0.0
                event(MpvEvent.MPV_EVENT_FILE_LOADED)
                event(MpvEvent.MPV_EVENT_PLAYBACK_RESTART)
            }
            "stop" -> if (values.containsKey("path")) endFile()
        }
    }

    private fun endFile() {
        values.remove("path"); values.remove("time-pos"); values.remove("duration")
        event(MpvEvent.MPV_EVENT_END_FILE)
    }

    private fun event(eventId: Int) { observers.toList().forEach { it.event(eventId) } }
}

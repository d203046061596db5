// Stand-in for dev.jdtech.mpv.MPVLib (libmpv's instance-style binding): it is native and no Maven registry serves it.
// Written from the app's callers (ui/screens/PremiumOrigMpvPlayer.kt) only. Each instance keeps the options and
// properties set, reports changes of observed properties (format 1 = string, 3 = flag, 4 = int64, 5 = double, as in
// libmpv's client API) and the events of a load ("loadfile"), a stop and a shutdown to its observers; it decodes and
// shows nothing.
package dev.jdtech.mpv

import android.content.Context
import android.view.Surface

class MPVLib private constructor() {
    interface EventObserver {
        fun eventProperty(property: String)
        fun eventProperty(property: String, value: Long)
        fun eventProperty(property: String, value: Boolean)
        fun eventProperty(property: String, value: String)
        fun eventProperty(property: String, value: Double)
        fun event(eventId: Int)
    }

    private val values = HashMap<String, Any>()
    private val observed = HashMap<String, Int>()
    private val observers = ArrayList<EventObserver>()
    private var surface: Surface? = null
    private var destroyed = false

    // Options set before init() stay in force; there is no core to start.
    fun init() {}

    @Synchronized fun destroy() {
        event(SHUTDOWN)
        destroyed = true; values.clear(); observed.clear(); observers.clear(); surface = null
    }

    // Nullable: under a test host (Robolectric) a SurfaceHolder hands out no Surface.
    @Synchronized fun attachSurface(surface: Surface?) { this.surface = surface }
    @Synchronized fun detachSurface() { surface = null }

    @Synchronized fun addObserver(observer: EventObserver) { observers.add(observer) }
    @Synchronized fun removeObserver(observer: EventObserver) { observers.remove(observer) }
    @Synchronized fun observeProperty(property: String, format: Int) { observed[property] = format }

    /** Returns 0, or a negative error code once the instance is destroyed. */
    @Synchronized fun setOptionString(name: String, value: String): Int {
        if (destroyed) return ERROR_UNINITIALIZED
        set(name, value); return 0
    }

    @Synchronized fun setPropertyString(property: String, value: String) = set(property, value)
    @Synchronized fun setPropertyInt(property: String, value: Int) = set(property, value.toLong())
    @Synchronized fun setPropertyBoolean(property: String, value: Boolean) = set(property, value)

    @Synchronized fun getPropertyString(property: String): String? = when (val value = values[property]) {
        is Boolean -> if (value) "yes" else "no"
        else -> value?.toString()
    }

    @Synchronized fun getPropertyInt(property: String): Int? = when (val value = values[property]) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }

    @Synchronized fun getPropertyDouble(property: String): Double? = when (val value = values[property]) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }

    @Synchronized fun command(cmd: Array<String>) {
        when (cmd.firstOrNull()) {
            "loadfile" -> {
                if (values.containsKey("path")) endFile()
                event(START_FILE)
                set("path", cmd[1])
                event(FILE_LOADED)
                event(PLAYBACK_RESTART)
            }
            "stop" -> if (values.containsKey("path")) endFile()
        }
    }

    private fun endFile() { values.remove("path"); event(END_FILE) }

    private fun set(property: String, value: Any) {
        values[property] = value
        val format = observed[property] ?: return
        observers.toList().forEach { observer ->
            when (format) {
                1 -> observer.eventProperty(property, getPropertyString(property)!!)
                3 -> observer.eventProperty(property, getPropertyString(property) == "yes")
                4 -> observer.eventProperty(property, getPropertyInt(property)?.toLong() ?: 0L)
                5 -> observer.eventProperty(property, getPropertyDouble(property) ?: 0.0)
                else -> observer.eventProperty(property)
            }
        }
    }

    private fun event(eventId: Int) { observers.toList().forEach { it.event(eventId) } }

    companion object {
        private const val SHUTDOWN = 1
        private const val START_FILE = 6
        private const val END_FILE = 7
        private const val FILE_LOADED = 8
        private const val PLAYBACK_RESTART = 21
        private const val ERROR_UNINITIALIZED = -3

        fun create(context: Context): MPVLib = MPVLib()
    }
}

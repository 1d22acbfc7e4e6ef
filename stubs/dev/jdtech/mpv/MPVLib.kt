// Stand-in for libmpv's MPVLib (dev.jdtech.mpv:libmpv is not served): a media engine that plays no
// sound. It keeps the options and properties it is given; "loadfile" marks it playing (idle-active
// false, media-title the URL) and reports event 21 to its observers, "stop" marks it idle again.
package dev.jdtech.mpv

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

object MPVLib {
    /** Receives mpv's property changes and events. */
    interface EventObserver {
        fun eventProperty(property: String)
        fun eventProperty(property: String, value: Long)
        fun eventProperty(property: String, value: Double)
        fun eventProperty(property: String, value: Boolean)
        fun eventProperty(property: String, value: String)
        fun event(eventId: Int)
    }

    private const val EVENT_PLAYBACK_RESTART = 21

    private val options = mutableMapOf<String, String>()
    private val properties = mutableMapOf<String, Any>()
    private val observers = CopyOnWriteArrayList<EventObserver>()

    @JvmStatic fun create(context: Context) {
        options.clear()
        properties.clear()
    }

    @JvmStatic fun init() {
        properties["idle-active"] = true
    }

    @JvmStatic fun destroy() {
        observers.clear()
        properties.clear()
    }

    @JvmStatic fun setOptionString(name: String, value: String) {
        options[name] = value
    }

    @JvmStatic fun addObserver(observer: EventObserver) {
        observers += observer
    }

    @JvmStatic fun removeObserver(observer: EventObserver) {
        observers -= observer
    }

    @JvmStatic fun command(cmd: Array<String>) {
        when (cmd.firstOrNull()) {
            "loadfile" -> {
                properties["idle-active"] = false
                properties["media-title"] = cmd[1]
                observers.forEach { it.event(EVENT_PLAYBACK_RESTART) }
            }
            "stop" -> {
                properties["idle-active"] = true
                properties.remove("media-title")
            }
        }
    }

    @JvmStatic fun setPropertyInt(name: String, value: Int) {
        properties[name] = value
    }

    @JvmStatic fun getPropertyBoolean(name: String): Boolean? = properties[name] as? Boolean

    @JvmStatic fun getPropertyString(name: String): String? = properties[name]?.toString()
}

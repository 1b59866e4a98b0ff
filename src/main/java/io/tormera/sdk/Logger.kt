/*
 * Sends log lines to Logcat through the Logger interface, tagging each line with the owning
 * class's simple name.
 */
package io.tormera.sdk

import android.util.Log
import kotlin.reflect.KClass

interface Logger {
    fun debug(message: String, params: Map<String, String> = emptyMap())
    fun error(message: String)
}

/**
 * Writes to android.util.Log under the owner's simple name.
 */
class AdLogger(owner: KClass<*>) : Logger {
    private val tag = owner.java.simpleName

    override fun debug(message: String, params: Map<String, String>) {
        // Params follow in Map's toString form, e.g. "loaded {url=x}"; with no params the message
        // is left unchanged.
        Log.d(tag, if (params.isEmpty()) message else "$message $params")
    }

    override fun error(message: String) {
        Log.e(tag, message)
    }
}

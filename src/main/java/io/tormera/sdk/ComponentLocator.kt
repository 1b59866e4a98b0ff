package io.tormera.sdk

import com.google.gson.Gson

/**
 * The one Gson instance of the SDK.
 */
object ComponentLocator {
    val gson: Gson = Gson()
}

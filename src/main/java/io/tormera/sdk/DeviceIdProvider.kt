/*
 * Reads the device's ANDROID_ID from secure settings through the given context's content resolver.
 */
package io.tormera.sdk

import android.content.Context
import android.provider.Settings

internal class DeviceIdProvider(private val context: Context) {

    fun getAndroidId() : String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

}

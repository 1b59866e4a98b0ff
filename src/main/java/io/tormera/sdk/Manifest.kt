package io.tormera.sdk

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * A JSON array of config entries.
 */
class ConfigList<T> : ArrayList<T>()

class AdConfig(val ad: Ad) {
    data class Ad(@SerializedName("ad_id") val adId: String)
}

class CacheConfig

data class TrackerLimits(
    @SerializedName("interval_minutes") val intervalMinutes: Long,
    @SerializedName("max_events") val maxEvents: Int,
)

/**
 * The meta of the cached manifest while its TTL lasts.
 */
internal class MetaCache(private val storage: StorageRepository) {
    fun load(): MetaDto? = storage.getManifest()?.takeIf { it.endTime.after(Date()) }?.data?.meta
}

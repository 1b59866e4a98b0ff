/*
 * Describes the SDK's state persisted in SharedPreferences: the repository contract, the key for
 * each stored value and the JSON shapes written under those keys. Each StorageKey pairs a
 * preferences name with the class its JSON is read back as. UsageType chooses which usage key
 * holds the shown-ad ids for fullscreen or banner ads. PrefsWriter serialises a value with the
 * shared Gson and stores it as a string.
 */
package io.tormera.sdk

import android.content.SharedPreferences
import com.google.gson.annotations.SerializedName
import java.util.Date

interface StorageRepository {
    val usageStat: AttemptCounters?
    fun saveUsageStat(usageStat: AttemptCounters)
    fun saveUsage(type: UsageType, usage: Usage)
    fun getUsage(type: UsageType): Usage
    fun <T> readValue(key: StorageKey): T?
    fun <T> writeValue(key: StorageKey, value: T)
    fun saveManifest(manifest: ManifestDTO)
    fun saveGeneralStorage(generalStorageData: GeneralStorage)
    fun updateBanner(bannerId: String, shown: Boolean)
    fun clearBanners()
    fun getGeneralStorage(): GeneralStorage
    fun getManifest(): ManifestCache?
}

/**
 * Each stored value: its preferences key and the type its JSON is read as.
 */
enum class StorageKey(val storageKey: String, val valueType: Class<*>) {
    /**
     * These strings are the names in preferences; changing one leaves data saved under the old
     * name unread.
     */
    USAGE_STAT_STORAGE_KEY("tormera_usage_stat", AttemptCounters::class.java),
    FULLSCREEN_AD_PICKER_STORAGE_KEY("tormera_fullscreen_ad_picker", Usage::class.java),
    BANNER_AD_PICKER_STORAGE_KEY("tormera_banner_ad_picker", Usage::class.java),
    MANIFEST_STORAGE_KEY("tormera_manifest", ManifestCache::class.java),
    COOKIE_STORAGE_KEY("tormera_cookie", String::class.java),
    GENERAL_STORAGE_KEY("tormera_general", GeneralStorage::class.java),
    BANNER_STORAGE_KEY("tormera_banners", BannerIds::class.java),
}

/**
 * Fullscreen and banner usage sit under separate keys, so an id shown as a banner does not count
 * as used for fullscreen.
 */
enum class UsageType(val storageKey: StorageKey) {
    FULLSCREEN(StorageKey.FULLSCREEN_AD_PICKER_STORAGE_KEY),
    BANNER(StorageKey.BANNER_AD_PICKER_STORAGE_KEY),
}

/**
 * Ids of the ads already shown.
 */
data class Usage(@SerializedName("ids") val ids: MutableSet<String>)

/**
 * SerializedName fixes the JSON field names, so renaming a property does not change stored data.
 */
data class AttemptCounters(
    @SerializedName("hide_attempts") var hideAttempts: Int = 0,
    @SerializedName("rewarded_show_attempts") var rewardedShowAttempts: Int = 0,
    @SerializedName("interstitial_show_attempts") var interstitialShowAttempts: Int = 0,
    @SerializedName("banner_show_attempts") var bannerShowAttempts: Int = 0,
    @SerializedName("create_attempts") var createAttempts: Int = 0,
    @SerializedName("initialize_attempts") var initializeAttempts: Int = 0,
)

/**
 * MetaCache returns the meta only while endTime is later than the current time.
 */
data class ManifestCache(
    @SerializedName("end_time") val endTime: Date,
    @SerializedName("data") val data: ManifestDTO,
)

data class GeneralStorage(@SerializedName("consent_given") val consentGiven: Boolean?)

data class BannerIds(@SerializedName("banners") val banners: MutableList<String>)

internal object PrefsWriter {
    fun write(preferences: SharedPreferences, key: StorageKey, value: Any?) {
        // apply writes in the background without waiting; a null value is stored as the JSON text
        // null.
        preferences.edit().putString(key.storageKey, ComponentLocator.gson.toJson(value)).apply()
    }
}

/*
 * Stores SDK state in SharedPreferences as JSON, one entry per StorageKey, parsing with Gson into
 * each key's valueType and writing through PrefsWriter. Typed accessors for usage, the manifest,
 * general storage and banner ids wrap readValue and writeValue, some supplying an empty default.
 * Every readValue first runs migrateKeys: when a stored name matches no StorageKey, each
 * still-empty target key takes the first leftover entry that parses as its type, and that entry is
 * deleted.
 */
package io.tormera.sdk

import android.content.SharedPreferences
import com.google.gson.JsonSyntaxException
import io.tormera.sdk.StorageKey.BANNER_AD_PICKER_STORAGE_KEY
import io.tormera.sdk.StorageKey.BANNER_STORAGE_KEY
import io.tormera.sdk.StorageKey.COOKIE_STORAGE_KEY
import io.tormera.sdk.StorageKey.FULLSCREEN_AD_PICKER_STORAGE_KEY
import io.tormera.sdk.StorageKey.GENERAL_STORAGE_KEY
import io.tormera.sdk.StorageKey.MANIFEST_STORAGE_KEY
import io.tormera.sdk.StorageKey.USAGE_STAT_STORAGE_KEY
import java.util.Date

class SharedPrefsStorage(
    private val preferences: SharedPreferences,
    private val logger: Logger,
) : StorageRepository {

    override val usageStat: AttemptCounters?
        get() {
            return readValue(USAGE_STAT_STORAGE_KEY)
        }

    override fun saveUsageStat(usageStat: AttemptCounters) {
        writeValue(USAGE_STAT_STORAGE_KEY, usageStat)
    }

    override fun saveUsage(type: UsageType, usage: Usage) {
        writeValue(type.storageKey, usage)
    }

    override fun getUsage(type: UsageType): Usage {
        // Absent or unparseable usage becomes an empty Usage, so callers never see null.
        return readValue(type.storageKey) ?: Usage(mutableSetOf())
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> readValue(key: StorageKey): T? {
        // Runs before the lookup so a value still under an old name is moved in time for this
        // read.
        migrateKeys()
        val clazz = key.valueType
        return try {
            val jsonString = preferences.getString(key.storageKey, null)
            // Gson returns null for a null string, so a missing entry also reads as null.
            ComponentLocator.gson.fromJson(jsonString, clazz) as T?
        } catch (e: ClassCastException) {
            null
        } catch (e: JsonSyntaxException) {
            null
        }
    }

    override fun <T> writeValue(key: StorageKey, value: T) {
        PrefsWriter.write(preferences, key, value)
    }

    override fun saveManifest(manifest: ManifestDTO) {
        val ttl = manifest.meta.ttl ?: 3600
        // End time is now plus ttl seconds, 3600 when absent; a ttl of 600 expires ten minutes
        // after saving.
        val date = Date(Date().time + ttl * 1000)
        writeValue(MANIFEST_STORAGE_KEY, ManifestCache(endTime = date, data = manifest))
    }

    override fun saveGeneralStorage(generalStorageData: GeneralStorage) {
        writeValue(GENERAL_STORAGE_KEY, generalStorageData)
    }

    override fun updateBanner(bannerId: String, shown: Boolean) {
        val key = BANNER_STORAGE_KEY
        // Rewrites the whole list: showing an id already present stores it twice, and hiding
        // removes only its first occurrence.
        val banners = readValue<BannerIds>(key)?.banners ?: mutableListOf()
        if (shown) {
            banners.add(bannerId)
        } else {
            banners.remove(bannerId)
        }
        writeValue(key, BannerIds(banners))
    }

    override fun clearBanners() {
        writeValue(BANNER_STORAGE_KEY, BannerIds(mutableListOf()))
    }

    override fun getGeneralStorage(): GeneralStorage {
        return readValue(GENERAL_STORAGE_KEY) ?: GeneralStorage(null)
    }

    override fun getManifest(): ManifestCache? {
        return readValue(MANIFEST_STORAGE_KEY)
    }

    private fun migrateKeys() {
        val storageKeys = StorageKey.values().map { it.storageKey }
        // Migration is attempted only when some stored name belongs to no StorageKey.
        val unknownKeys = preferences.all.keys
            .toList()
            .filter { !storageKeys.contains(it) }
        if (unknownKeys.isNotEmpty()) {
            logger.debug("doing migration for $unknownKeys")
            migrateKeys(
                USAGE_STAT_STORAGE_KEY,
                FULLSCREEN_AD_PICKER_STORAGE_KEY,
                BANNER_AD_PICKER_STORAGE_KEY,
                MANIFEST_STORAGE_KEY,
                COOKIE_STORAGE_KEY,
            )
        }
    }

    private fun migrateKeys(key: StorageKey, schema: List<StorageKey>) {
        val allKeys = preferences.all.keys.toList()
        // A target that already has a value is never overwritten.
        if (allKeys.contains(key.storageKey)) {
            return
        }
        val storageKeys = (schema + StorageKey.values()).map { it.storageKey }
        // Candidates are the keys outside the schema that no StorageKey names, so a live value of
        // a StorageKey not listed there stays. The first that parses as the target type is moved
        // and deleted, and the return ends this call.
        val currentKeys = allKeys.filter { !storageKeys.contains(it) }
        if (currentKeys.isEmpty()) {
            return
        }
        currentKeys.forEach { currentKey ->
            val deserializedValue = deserialize(currentKey, key.valueType)
            deserializedValue?.let {
                PrefsWriter.write(preferences, key, it)
                // apply updates the in-memory map at once, so later targets in the same pass no
                // longer see the removed name.
                preferences.edit().remove(currentKey).apply()
                return
            }
        }
    }

    /**
     * Targets are filled in the order given, so an entry that parses as several types goes to the
     * earliest empty target.
     */
    private fun migrateKeys(vararg keys: StorageKey) {
        val schema = keys.toList()
        schema.forEach { migrateKeys(it, schema) }
    }

    /**
     * Like readValue but for a raw name, with an explicit null check and logged parse failures.
     */
    private fun <T> deserialize(key: String, clazz: Class<T>): T? {
        return try {
            val jsonString = preferences.getString(key, null)
            jsonString?.let {
                ComponentLocator.gson.fromJson(it, clazz)
            }
        } catch (e: ClassCastException) {
            logger.error("migrateKeys - deserialize - $key [${clazz.simpleName}] get class cast exception: ${e.message}")
            null
        } catch (e: JsonSyntaxException) {
            logger.error("migrateKeys - deserialize - $key [${clazz.simpleName}]  get json syntax exception: ${e.message}")
            null
        }
    }
}

package io.tormera.sdk

import android.content.Context
import android.os.Build
import com.cydanex.battle.crash.arena.BuildConfig
import java.text.SimpleDateFormat
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * A service the ServiceLocator releases when the SDK is destroyed; one that holds nothing does
 * nothing.
 */
interface Disposable {
    fun destroy() {}
}

internal interface EventService : Disposable {
    fun observeChanges(changed: () -> Unit): DeferredAction
    suspend fun loadEvents(): List<AdEventRecord>
    fun saveEvent(tracker: AdEvent, adType: AdFormat, advertising: AdInfo, objectId: String, connectionType: ConnectionType?, adContext: AdContext?)
    fun saveAdEvent(tracker: AdEvent, ad: AdInstance, connectionType: ConnectionType? = null, adContext: AdContext? = null)
    fun deleteEvents(ids: List<String>)
    fun deleteAllEvents()
}

internal interface AnalyticsService : Disposable {
    fun deleteAllEvents()
    fun deleteEvents(ids: List<String>)
    suspend fun deleteByIds(ids: List<String>)
    suspend fun loadEvents(): List<StoredEvent>
    fun subscribeChanges(changed: () -> Unit): DeferredAction
    fun saveEvent(event: AnalyticEvent, adFormat: AdFormat?, adInfo: AdInfo?, adId: String?, connection: ConnectionType?, adContext: AdContext?)
    fun trackEvent(event: AnalyticEvent, adFormat: AdFormat?, connectionType: ConnectionType?)
    fun trackAdEvent(event: AnalyticEvent, ad: AdInstance, connectionType: ConnectionType? = null, adContext: AdContext? = null)
    fun recordHideAttempt(adType: AdFormat)
    fun recordShowAttempt(adType: AdFormat)
    fun recordCreateAttempt()
    fun recordInitializeAttempt()
}

/**
 * A stored tracking row as loaded: the date in ISO form and the event it records.
 */
internal data class AdEventRecord(
    val id: String,
    val adId: String,
    val date: String,
    val event: AdEvent,
    val url: String,
    val payload: String,
    val sessionId: String,
    val userId: String,
)

data class StoredEvent(
    val id: String,
    val eventType: String,
    val timestamp: String,
    val payload: String,
    val sessionId: String,
    val cookieId: String,
)

internal data class AnalyticEvent(val name: String, val payload: Map<String, String>) {
    companion object {
        /**
         * The end of a show: a null reason for a video played to its end.
         */
        fun showFinish(reason: String?) = AnalyticEvent("show_finish", reason?.let { mapOf("reason" to it) } ?: emptyMap())

        fun showFinish(type: ShowError.Type) = showFinish(type.name.lowercase())
    }
}

internal enum class ConnectionType { OFFLINE }

/**
 * Where a click on the ad came from.
 */
internal enum class AdContext { AUTO, OVERLAY, ENDSCREEN }

interface EventSender {
    suspend fun sendEvents(events: List<StoredEvent>)
}

object DateFormatter {
    private const val PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    val isoFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(PATTERN, Locale.ENGLISH).withZone(ZoneOffset.UTC)

    fun format(date: Date): String =
        SimpleDateFormat(PATTERN, Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
}

/**
 * A new session id for each start of the SDK; the user id is kept under COOKIE_STORAGE_KEY.
 */
internal class IdProvider(private val storage: StorageRepository) {
    class Session(val sessionId: String)
    class Ids(val userId: String)

    val session = Session(UUID.randomUUID().toString())

    @Synchronized
    fun getIds(): Ids = Ids(storage.readValue<String>(StorageKey.COOKIE_STORAGE_KEY)
        ?: UUID.randomUUID().toString().also { storage.writeValue(StorageKey.COOKIE_STORAGE_KEY, it) })
}

/**
 * The device, app and ad fields every stored event carries; absent values are left out.
 */
internal class PayloadEnricher(private val deviceIdProvider: DeviceIdProvider) {
    fun enrich(context: Context, adFormat: AdFormat?, adInfo: AdInfo?, adId: String?, connection: ConnectionType?, adContext: AdContext?, time: String): Map<String, String> =
        mapOf(
            "time" to time,
            "device_id" to deviceIdProvider.getAndroidId(),
            "os" to "android",
            "os_version" to Build.VERSION.RELEASE,
            "device_model" to Build.MODEL,
            "app_bundle" to BuildConfig.APPLICATION_ID,
            "app_version" to BuildConfig.VERSION_NAME,
            "ad_format" to adFormat?.name?.lowercase(),
            "advertising_id" to adInfo?.id,
            "object_id" to adId,
            "connection_type" to connection?.name?.lowercase(),
            "ad_context" to adContext?.name?.lowercase(),
        ).filterValues { it != null }.mapValues { it.value!! }
}

/**
 * Keeps a detailed reason only when the manifest's meta enables it.
 */
internal class PayloadFilter(private val metaConfig: MetaConfig) {
    fun filter(payload: Map<String, String>): Map<String, String> =
        if (metaConfig.meta?.isEventDetailedReasonEnabled == true) payload else payload - "reason"
}

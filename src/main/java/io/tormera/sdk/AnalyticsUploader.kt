/*
 * Decides whether stored analytics events are due for upload and, if so, posts them to the
 * collector in batches. sendEvents reads the tracker limits from trackerCache and checks the last
 * event's age and the queue size. It then splits the list into chunks of 200 that are posted at
 * the same time on ioDispatcher. Each chunk goes through postEvents, which maps the records to
 * AnalyticsEvent objects and sends one JSON request through httpClient. Only chunks whose request
 * returns without throwing are deleted from repository.analytics.
 */
package io.tormera.sdk

import android.os.Build

import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class AnalyticsUploader(
    private val apiKey: String,
    private val httpClient: HttpClient,
    private val repository: AdProvider,
    private val trackerCache: TrackerCache,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher
) : EventSender {

    // ── sendEvents ────────────────────────────────────────────────────────────

    override suspend fun sendEvents(events: List<StoredEvent>) {
        logger.debug("AnalyticsUploader.sendEvents")

        // With no cached limits, the defaults are a 30-minute interval and a 20-event threshold.
        val limits = trackerCache.getLimits() ?: TrackerLimits(30L, 20)
        val maxReached = events.size >= limits.maxEvents

        // Upload once the interval after the newest event has passed, or when enough events are queued
        val needToUploadRecords = run {
            if (events.isEmpty()) return@run false
            // intervalMinutes is a Long, so the product is computed in Long; the default 30
            // minutes gives 1,800,000 ms.
            val intervalMillis = limits.intervalMinutes * 60 * 1000
            val lastTimestamp = events.last().timestamp.let { ts ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Date.from(ZonedDateTime.parse(ts, DateFormatter.isoFormatter).toInstant())
                } else {
                    // Below API 26, a timestamp parses only if it has second precision and a
                    // literal trailing Z, read as UTC.
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }.parse(ts)!!
                }
            }
            val refreshTimestamp = intervalMillis + lastTimestamp.time
            val cal = Calendar.getInstance(Locale.ENGLISH).apply { timeInMillis = refreshTimestamp }
            logger.debug("refreshTimestamp: ${cal.time}")
            // The comparison is strict: if the last event is at 12:00:00Z and the interval is 30
            // minutes, the upload happens only once the clock passes 12:30:00Z.
            Date().after(cal.time)
        } || maxReached

        if (!needToUploadRecords) {
            logger.debug("analytics send is not needed now => size: ${events.size}")
            return
        }

        withContext(ioDispatcher) {
            // For example, 450 events become chunks of 200, 200 and 50, and each chunk is posted
            // in its own coroutine.
            val deferreds = events.chunked(200).map { chunk ->
                async(ioDispatcher) {
                    val ids = chunk.map { it.id }
                    // Failures are logged and swallowed per chunk, so one failed chunk neither
                    // cancels the others nor loses its own rows, which stay stored for a later
                    // call.
                    try {
                        val eventTypes = chunk.joinToString { it.eventType }
                        logger.debug("track - sending chunked events = [" + eventTypes)
                        postEvents(chunk)
                        try {
                            logger.debug("track - events successfully sent, delete it from database")
                            // Deletion runs only after postEvents has returned without throwing.
                            repository.analytics.deleteByIds(ids)
                        } catch (dErr: Exception) {
                            logger.debug("track - couldn't delete events from database")
                        }
                    } catch (err: Exception) {
                        logger.debug("track - couldn't send events")
                    }
                }
            }
            deferreds.awaitAll()
        }
        logger.debug("track - ALL CHUNKED EVENTS are sent to collector")
    }

    // ── Private ───────────────────────────────────────────────────────────────

    private suspend fun postEvents(records: List<StoredEvent>) {
        // Each stored payload string is parsed back into a generic object, so Gson writes it as
        // nested JSON instead of a quoted string.
        val analyticsEvents = records.map { r ->
            AnalyticsEvent(
                r.id,
                r.eventType.lowercase(),
                r.timestamp,
                r.sessionId,
                r.cookieId,
                payload = ComponentLocator.gson.fromJson(r.payload, Any::class.java)
            )
        }

        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "apiKey" to apiKey
        )

        val url = "https://api.prod.sdk.example/api/v1/analytics/"
        logger.debug("request - url = $url")

        val request = ApiRequest(
            url = url,
            queryParams = emptyMap(),
            headers = headers,
            body = analyticsEvents
        ).build()

        httpClient.execute(request)
    }

    /**
     * Only Gson reads these private fields, using the SerializedName keys as the JSON names.
     */
    class AnalyticsEvent(
        @SerializedName("id") private val id: String,
        @SerializedName("event_type") private val eventType: String,
        @SerializedName("timestamp") private val timestamp: String,
        @SerializedName("session_id") private val sessionId: String,
        @SerializedName("cookie_id") private val cookieId: String,
        @SerializedName("payload") private val payload: Any
    )
}

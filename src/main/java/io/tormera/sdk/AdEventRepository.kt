/*
 * Stores ad tracking events in a database and reads them back as records. Saving turns one tracker
 * call into one stored row per URL that the ad returns for that tracker, each carrying the same
 * JSON payload built from fixed properties plus enricher output. Saves and deletes run on a fresh
 * coroutine on the IO dispatcher and return before the database changes, so a loadEvents call made
 * right after may not see them yet. loadEvents turns stored rows back into records, formatting the
 * stored millisecond timestamp as a date string.
 */
package io.tormera.sdk

import android.content.Context
import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AdEventRepository(private val context: Context,
                                 private val database: EventDatabase<StorableAdvertisingEvent>,
                                 private val idProvider: IdProvider,
                                 private val enricher: PayloadEnricher,
                                 private val logger: Logger,
                                 private val ioDispatcher: CoroutineDispatcher)
    : EventService {

    override fun observeChanges(changed: () -> Unit): DeferredAction {
        logger.debug("EventService.observeChanges")
        return database.observe(StorableAdvertisingEvent::class.java, changed)
    }

    override suspend fun loadEvents(): List<AdEventRecord>  {
        logger.debug("EventService.loadEvents")
        // Rows whose stored tracker type matches no known event are skipped
        return database.getAll().mapNotNull { item ->
            val trackerType = AdEvent.values().find { it.lowerName() == item.eventType }
            trackerType?.let { AdEventRecord(item.id, item.adId, DateFormatter.format(Date(item.timestamp)), it, item.tracker, item.payload, item.sessionId, item.cookieId) }
        }
    }

    override fun saveEvent(tracker: AdEvent, adType: AdFormat, advertising: AdInfo, objectId: String, connectionType: ConnectionType?, adContext: AdContext?) {
        logger.debug("EventService.saveEvent", mapOf("event" to "${tracker}","advertisingId" to "${advertising.id}"))
       // The time is taken before the launch, so every row and the enricher get the time of the
       // call, not the time the coroutine happens to run.
       val now = Date()
        CoroutineScope(ioDispatcher).launch {
            val urls = advertising.getUrls(tracker)
            val sessionId = idProvider.session.sessionId
            val userId = idProvider.getIds().userId

            val baseProperties = mapOf("tracker_type" to tracker.lowerName(),
                "do_not_track" to "true",
                "app_version" to "None",
                "isp" to "None",
                "city" to "None")

            val extraProperties = enricher.enrich(context, adType, advertising, objectId, connectionType, adContext, DateFormatter.format(now))

            // With Map.plus the right-hand map wins, so any enricher key such as "city" or
            // "do_not_track" replaces the fixed value.
            val properties = baseProperties + extraProperties

            // If the ad returns no URLs for this tracker, the list is empty and nothing is stored.
            // Each row gets its own UUID but shares the timestamp, session, user id and payload.
            val events = urls.map { url ->
                StorableAdvertisingEvent(id = UUID.randomUUID().toString(),
                    adId = advertising.id,
                    timestamp = now.time,
                    eventType = tracker.lowerName(),
                    tracker = url,
                    payload = ComponentLocator.gson.toJson(properties),
                    sessionId = sessionId,
                    cookieId = userId)
            }
            logger.debug("EventService.saveEvent", mapOf(Pair("saveEvent",tracker.toString())))
            // All rows for this tracker go to the database in one insert call.
            database.insert(*events.toTypedArray())
        }
    }

    override fun saveAdEvent(tracker: AdEvent, ad: AdInstance, connectionType: ConnectionType?, adContext: AdContext?) {
        this.saveEvent(tracker, ad.type, ad.advertising, ad.objectId, connectionType, adContext)
    }

    override fun deleteEvents(ids: List<String>) {
        logger.debug("deleteEvents - ids = $ids")
        CoroutineScope(ioDispatcher).launch {
            logger.debug("EventService.deleteEvents")
            database.deleteByIds(ids)
        }
    }

    override fun deleteAllEvents() {
        logger.debug("EventService.deleteAllEvents")
        CoroutineScope(ioDispatcher).launch {
            logger.debug("EventService.deleteAllEvents")
            database.deleteAll()
        }
    }
}

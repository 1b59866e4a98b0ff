/*
 * Writes analytic events into a database and reads them back as StoredEvent records. saveEvent is
 * the one write path, and trackEvent and trackAdEvent only adapt their arguments to it. It reads
 * the timing values on the calling thread. It then launches a coroutine on the injected dispatcher
 * that builds the payload, serialises it with Gson and inserts a row. The record*Attempt methods
 * load counters from StorageRepository, increment one, log it as an event and save the counters
 * back. deleteAllEvents, deleteEvents and saveEvent return without waiting for their database
 * work, while deleteByIds suspends until the rows are gone.
 */
package io.tormera.sdk

import android.content.Context
import android.os.SystemClock
import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Date
import java.util.UUID

internal class AnalyticEventRepository(
    private val initTime: Long,
    private val context: Context,
    private val database: EventDatabase<StorableAnalyticEvent>,
    private val idProvider: IdProvider,
    private val payloadFieldFilterer: PayloadFilter,
    private val payloadEnricher: PayloadEnricher,
    private val storage: StorageRepository,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : AnalyticsService {

    override fun deleteAllEvents() {
        // Each call makes a fresh scope and keeps no Job, so the caller can neither await nor
        // cancel the delete.
        CoroutineScope(dispatcher).launch {
            database.deleteAll()
        }
    }

    override fun deleteEvents(ids: List<String>) {
        logger.debug("deleteEvents - ids = $ids")
        CoroutineScope(dispatcher).launch {
            database.deleteByIds(ids)
        }
    }

    /** Returns once the rows are deleted. */
    override suspend fun deleteByIds(ids: List<String>) = database.deleteByIds(ids)

    override suspend fun loadEvents(): List<StoredEvent> {
        // Any read failure is swallowed as an empty list, so callers cannot tell a failed read
        // from an empty table.
        val events = try {
            database.getAll()
        } catch (e: Exception) {
            emptyList()
        }

        // Fields map one to one, except epoch-millis time is formatted through DateFormatter and
        // userId becomes cookieId.
        return events.map { analyticEvent ->
            StoredEvent(
                id = analyticEvent.id,
                eventType = analyticEvent.name,
                timestamp = DateFormatter.format(Date(analyticEvent.time)),
                payload = analyticEvent.payload,
                sessionId = analyticEvent.sessionId,
                cookieId = analyticEvent.userId,
            )
        }
    }

    override fun subscribeChanges(changed: () -> Unit): DeferredAction {
        // The callback goes straight to the database observer; the returned DeferredAction is that
        // observer's handle.
        return database.observe(StorableAnalyticEvent::class.java, changed)
    }

    override fun saveEvent(
        event: AnalyticEvent,
        adFormat: AdFormat?,
        adInfo: AdInfo?,
        adId: String?,
        connection: ConnectionType?,
        adContext: AdContext?
    ) {
        logger.debug("${event.name} saved into database")
        logger.debug("event = $event, adFormat = $adFormat")
        // Both timing values are captured before launch so they reflect the call, not when the
        // dispatcher runs it; e.g. initTime 10000 and elapsedRealtime 12500 give time_since_init
        // 2500.
        val now = Date()
        val timeSinceInit = SystemClock.elapsedRealtime() - initTime
        CoroutineScope(dispatcher).launch {
            // Session and user ids are read inside the coroutine, so they are whatever the
            // provider holds when it runs.
            val sessionId = idProvider.session.sessionId
            val userId = idProvider.getIds().userId
            val genericPayload = hashMapOf(
                "time_since_init" to timeSinceInit.toString()
            )
            val deviceInfoPayload = payloadEnricher.enrich(
                context,
                adFormat,
                adInfo,
                adId,
                connection,
                adContext,
                DateFormatter.format(now)
            )
            // Map plus lets later maps win: an event.payload key overrides the enriched one, and
            // time_since_init overrides both.
            val payload = deviceInfoPayload + event.payload + genericPayload

            // Every row gets a random UUID id, and the payload is filtered before being stored as
            // a JSON string.
            val analyticEvent = StorableAnalyticEvent(
                id = UUID.randomUUID().toString(),
                sessionId = sessionId,
                userId = userId,
                time = now.time,
                name = event.name,
                payload = ComponentLocator.gson.toJson(payloadFieldFilterer.filter(payload)),
            )

            logger.debug(event.toString())

            database.insert(analyticEvent)
        }
    }

    override fun trackEvent(
        event: AnalyticEvent, adFormat: AdFormat?, connectionType: ConnectionType?
    ) {
        // Plain events carry no advertising info, ad id or ad context.
        saveEvent(event, adFormat, null, null, connectionType, null)
    }

    override fun trackAdEvent(
        event: AnalyticEvent,
        ad: AdInstance,
        connectionType: ConnectionType?,
        adContext: AdContext?,
    ) {
        // Format, advertising info and object id all come from the AdInstance.
        saveEvent(
            event,
            ad.type,
            ad.advertising,
            ad.objectId,
            connectionType,
            adContext,
        )
    }

    override fun recordHideAttempt(adType: AdFormat) {
        // Counters come from storage or start at a fresh AttemptCounters, and are written back
        // only at the end.
        val attemptCounters = storage.usageStat ?: AttemptCounters()

        when (adType) {
            // Only banners count hides; other formats throw before saveUsageStat, so stored
            // counters stay unchanged.
            AdFormat.INTERSTITIAL -> throw IllegalStateException("Cannot hide interstitial ad")
            AdFormat.REWARDED -> throw IllegalStateException("Cannot hide rewarded ad")
            AdFormat.BANNER -> {
                attemptCounters.hideAttempts++
                trackEvent(
                    AnalyticEvent(
                        name = "hide_attempt",
                        payload = hashMapOf("count" to attemptCounters.hideAttempts.toString())
                    ),
                    adType,
                    null
                )
            }
        }

        storage.saveUsageStat(attemptCounters)
    }

    override fun recordShowAttempt(adType: AdFormat) {
        val attemptCounters = storage.usageStat ?: AttemptCounters()
        // The when covers every AdFormat and yields the incremented value, e.g. a stored 2 is
        // logged as count 3.
        val attemptCount = when (adType) {
            AdFormat.REWARDED -> {
                attemptCounters.rewardedShowAttempts++
                attemptCounters.rewardedShowAttempts
            }

            AdFormat.INTERSTITIAL -> {
                attemptCounters.interstitialShowAttempts++
                attemptCounters.interstitialShowAttempts
            }

            AdFormat.BANNER -> {
                attemptCounters.bannerShowAttempts++
                attemptCounters.bannerShowAttempts
            }
        }

        trackEvent(
            AnalyticEvent(
                name = "show_attempt",
                payload = hashMapOf("count" to attemptCount.toString())
            ),
            adType,
            null
        )

        // Saving happens after trackEvent has only launched its insert, so the counter write does
        // not wait for the event row.
        storage.saveUsageStat(attemptCounters)
    }

    override fun recordCreateAttempt() {
        val attemptCounters = storage.usageStat ?: AttemptCounters()
        // Create attempts are always tagged with ConnectionType.OFFLINE rather than a measured
        // connection.
        attemptCounters.createAttempts++
        trackEvent(
            AnalyticEvent(
                name = "cr_attempt",
                payload = hashMapOf("count" to attemptCounters.createAttempts.toString())
            ),
            null,
            ConnectionType.OFFLINE
        )
        storage.saveUsageStat(attemptCounters)
    }

    override fun recordInitializeAttempt() {
        val attemptCounters = storage.usageStat ?: AttemptCounters()
        attemptCounters.initializeAttempts++
        trackEvent(
            AnalyticEvent(
                name = "initialize_attempt",
                payload = hashMapOf("count" to attemptCounters.initializeAttempts.toString())
            ),
            null,
            null
        )

        storage.saveUsageStat(attemptCounters)
    }
}

package io.tormera.sdk.internal.storage.database

/**
 * A row of the StorableAdvertisingEvent table: one tracking URL of one ad event.
 */
class StorableAdvertisingEvent(
    @JvmField val id: String,
    @JvmField val adId: String,
    @JvmField val timestamp: Long,
    @JvmField val eventType: String,
    @JvmField val tracker: String,
    @JvmField val payload: String,
    @JvmField val sessionId: String,
    @JvmField val cookieId: String,
)

/**
 * A row of the StorableAnalyticEvent table.
 */
class StorableAnalyticEvent(
    @JvmField val id: String,
    @JvmField val sessionId: String,
    @JvmField val userId: String,
    @JvmField val time: Long,
    @JvmField val name: String,
    @JvmField val payload: String,
)

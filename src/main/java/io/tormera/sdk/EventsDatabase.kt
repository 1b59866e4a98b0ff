package io.tormera.sdk

import androidx.room.RoomDatabase

/**
 * The SDK's Room database with its two event tables; EventsDatabase_Impl is written by hand.
 */
abstract class EventsDatabase : RoomDatabase() {
    abstract fun advertisingEventDao(): AdvertisingEventDao
    abstract fun analyticEventDao(): AnalyticEventDao
}

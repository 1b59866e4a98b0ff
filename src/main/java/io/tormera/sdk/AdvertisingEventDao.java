/*
 * The EventDatabase base, typed to StorableAdvertisingEvent rows, with the RoomDatabase passed
 * through to it.
 */
package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent;

public abstract class AdvertisingEventDao extends EventDatabase<StorableAdvertisingEvent> {
    public AdvertisingEventDao(androidx.room.RoomDatabase database) { super(database); }
}

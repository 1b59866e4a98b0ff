package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent;

/**
 * Abstract store for StorableAnalyticEvent rows; AnalyticEventDaoImpl implements it over Room.
 */
public abstract class AnalyticEventDao extends EventDatabase<StorableAnalyticEvent> {
    public AnalyticEventDao(androidx.room.RoomDatabase database) { super(database); }
}

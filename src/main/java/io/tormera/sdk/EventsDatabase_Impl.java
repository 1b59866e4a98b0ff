/*
 * Gives Room the SQLite schema, change tracking and DAO instances for the two event tables. Room
 * calls createOpenHelper to get a helper. On the first open, its callback creates both tables. On
 * every open, it hands the connection to the base class and sets up the invalidation tracker.
 * createInvalidationTracker lists the same two tables, so writes to them reach observers. Each DAO
 * is built on first request and then shared, and clearAllTables empties both tables on the
 * writable connection.
 */
package io.tormera.sdk;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * What Room's annotation processor would generate for EventsDatabase: Room finds it by name.
 */
public final class EventsDatabase_Impl extends EventsDatabase {
  /**
   * Volatile so that the double-checked creation below gives other threads a fully built DAO.
   */
  private volatile AdvertisingEventDao _advertisingEventDao;
  private volatile AnalyticEventDao _analyticEventDao;

  @NonNull
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
    // The 1 is the schema version that the helper records in the database file.
    final SupportSQLiteOpenHelper.Callback callback = new SupportSQLiteOpenHelper.Callback(1) {
      @Override
      public void onCreate(@NonNull SupportSQLiteDatabase db) {
        // IF NOT EXISTS makes a repeated call harmless; the columns follow the fields of
        // StorableAdvertisingEvent, with the text id as primary key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `StorableAdvertisingEvent` (`id` TEXT NOT NULL, `adId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `eventType` TEXT NOT NULL, `tracker` TEXT NOT NULL, `payload` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `cookieId` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `StorableAnalyticEvent` (`id` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `userId` TEXT NOT NULL, `time` INTEGER NOT NULL, `name` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))");
      }

      @Override
      public void onUpgrade(@NonNull SupportSQLiteDatabase db, int oldVersion, int newVersion) {
      }

      @Override
      public void onOpen(@NonNull SupportSQLiteDatabase db) {
        // Keeps the open connection in RoomDatabase's field and sets up change tracking for the
        // tables named in createInvalidationTracker.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }
    };
    return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(callback).build());
  }

  @NonNull
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The empty maps mean there are no shadow tables and no views; the table names that follow are
    // the ones whose changes observers can follow.
    return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "StorableAdvertisingEvent", "StorableAnalyticEvent");
  }

  @Override
  public void clearAllTables() {
    // getWritableDatabase opens the file if needed, which runs onCreate the first time.
    final SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
    db.execSQL("DELETE FROM `StorableAdvertisingEvent`");
    db.execSQL("DELETE FROM `StorableAnalyticEvent`");
  }

  @Override
  public AdvertisingEventDao advertisingEventDao() {
    // The first check skips locking once the DAO exists; the second check, inside the lock, stops
    // two racing threads from each building one.
    if (_advertisingEventDao == null) {
      synchronized (this) {
        if (_advertisingEventDao == null) {
          _advertisingEventDao = new AdvertisingEventDaoImpl(this);
        }
      }
    }
    return _advertisingEventDao;
  }

  @Override
  public AnalyticEventDao analyticEventDao() {
    if (_analyticEventDao == null) {
      synchronized (this) {
        if (_analyticEventDao == null) {
          _analyticEventDao = new AnalyticEventDaoImpl(this);
        }
      }
    }
    return _analyticEventDao;
  }
}

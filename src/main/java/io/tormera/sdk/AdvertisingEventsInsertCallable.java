/*
 * Inserts a batch of advertising event rows as one unit. If the insertion adapter throws partway
 * through, setTransactionSuccessful is never reached and endTransaction in finally rolls back
 * every row already inserted. Unit.INSTANCE is the Kotlin result for callers that suspend.
 */
package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Inserts the entities in one transaction through the DAO's insertion adapter.
 */
final class AdvertisingEventsInsertCallable implements Callable<Unit> {
  private final AdvertisingEventDaoImpl dao;
  private final StorableAdvertisingEvent[] entities;

  AdvertisingEventsInsertCallable(AdvertisingEventDaoImpl dao, StorableAdvertisingEvent[] entities) {
    this.dao = dao;
    this.entities = entities;
  }

  @Override
  public Unit call() {
    dao.__db.beginTransaction();
    try {
      // Inserts each entity of the array in order inside the open transaction.
      dao.__insertionAdapterOfStorableAdvertisingEvent.insert(entities);
      dao.__db.setTransactionSuccessful();
      return Unit.INSTANCE;
    } finally {
      dao.__db.endTransaction();
    }
  }
}

/*
 * Deletes a batch of advertising event rows as one unit. All deletes run inside a single
 * transaction. If handleMultiple throws, setTransactionSuccessful is skipped and endTransaction in
 * finally rolls back every delete in the batch. Unit.INSTANCE is returned as the Kotlin result.
 */
package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Deletes the entities (by id) in one transaction through the DAO's deletion adapter.
 */
final class AdvertisingEventsDeleteCallable implements Callable<Unit> {
  private final AdvertisingEventDaoImpl dao;
  private final StorableAdvertisingEvent[] entities;

  AdvertisingEventsDeleteCallable(AdvertisingEventDaoImpl dao, StorableAdvertisingEvent[] entities) {
    this.dao = dao;
    this.entities = entities;
  }

  @Override
  public Unit call() {
    dao.__db.beginTransaction();
    try {
      // Binds each entity in turn and deletes its row. An entity with no matching row deletes
      // nothing.
      dao.__deletionAdapterOfStorableAdvertisingEvent.handleMultiple(entities);
      dao.__db.setTransactionSuccessful();
      return Unit.INSTANCE;
    } finally {
      dao.__db.endTransaction();
    }
  }
}

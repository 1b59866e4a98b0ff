/*
 * Room DAO over the StorableAnalyticEvent table. The constructor builds an insert adapter, a
 * delete-by-id adapter and a shared delete-all statement. Every write goes through inTransaction,
 * which runs it on Room's transaction path in one transaction, so a failing write leaves the table
 * unchanged. getAll reads all rows without a transaction, oldest first, and can be cancelled
 * together with its coroutine.
 */
package io.tormera.sdk;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room-backed DAO for analytics events, in the style of AdvertisingEventDaoImpl.
 */
public final class AnalyticEventDaoImpl extends AnalyticEventDao {
  /**
   * The same database passed to the superclass, kept here for statements and transactions.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<StorableAnalyticEvent> __insertionAdapterOfStorableAnalyticEvent;

  private final EntityDeletionOrUpdateAdapter<StorableAnalyticEvent> __deletionAdapterOfStorableAnalyticEvent;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AnalyticEventDaoImpl(RoomDatabase __db) {
    super(__db);
    this.__db = __db;
    this.__insertionAdapterOfStorableAnalyticEvent = new EntityInsertionAdapter<StorableAnalyticEvent>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means inserting an id that already exists overwrites that row instead of
        // failing. The six columns match bind indexes 1 to 6 below.
        return "INSERT OR REPLACE INTO `StorableAnalyticEvent` (`id`,`sessionId`,`userId`,`time`,`name`,`payload`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, StorableAnalyticEvent value) {
        statement.bindString(1, value.id);
        statement.bindString(2, value.sessionId);
        statement.bindString(3, value.userId);
        statement.bindLong(4, value.time);
        statement.bindString(5, value.name);
        statement.bindString(6, value.payload);
      }
    };
    // Only the id is bound, so a delete matches on id alone, whatever the other fields hold.
    this.__deletionAdapterOfStorableAnalyticEvent = new EntityDeletionOrUpdateAdapter<StorableAnalyticEvent>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `StorableAnalyticEvent` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, StorableAnalyticEvent value) {
        statement.bindString(1, value.id);
      }
    };
    // Compiled once and reused through acquire and release rather than being rebuilt on each call.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM StorableAnalyticEvent";
      }
    };
  }

  /**
   * Wraps the work in begin and end transaction inside a callable that CoroutinesRoom.execute runs
   * with inTransaction true. If the work throws, the transaction is not marked successful, it
   * rolls back, and the exception reaches the suspended caller.
   */
  private Object inTransaction(final Runnable work, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        __db.beginTransaction();
        try {
          work.run();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object insert(final StorableAnalyticEvent[] entities, final Continuation<? super Unit> arg1) {
    return inTransaction(() -> __insertionAdapterOfStorableAnalyticEvent.insert(entities), arg1);
  }

  @Override
  public Object delete(final StorableAnalyticEvent[] entities, final Continuation<? super Unit> arg1) {
    // Deletes one row per entity, matched by id, all within the single transaction.
    return inTransaction(() -> __deletionAdapterOfStorableAnalyticEvent.handleMultiple(entities), arg1);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> arg0) {
    return inTransaction(() -> {
      // The statement is released in finally, so it goes back for reuse even when the update
      // throws.
      final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
      try {
        _stmt.executeUpdateDelete();
      } finally {
        __preparedStmtOfDeleteAll.release(_stmt);
      }
    }, arg0);
  }

  @Override
  public Object deleteByIds(final List<String> ids, final Continuation<? super Unit> arg1) {
    // Builds one statement with a placeholder per id. For example, ids a, b, c give "IN (?,?,?)"
    // with a, b and c bound to indexes 1, 2 and 3, since SQLite parameters count from 1.
    return inTransaction(() -> {
      final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
      _stringBuilder.append("DELETE FROM StorableAnalyticEvent WHERE id IN (");
      StringUtil.appendPlaceholders(_stringBuilder, ids.size());
      _stringBuilder.append(")");
      final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
      int _argIndex = 1;
      for (String _item : ids) {
        _stmt.bindString(_argIndex++, _item);
      }
      _stmt.executeUpdateDelete();
    }, arg1);
  }

  @Override
  public Object getAll(final Continuation<? super List<StorableAnalyticEvent>> arg0) {
    // Oldest first, as the uploader expects.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM StorableAnalyticEvent ORDER BY time ASC", 0);
    // The signal lets cancelling the caller's coroutine cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false runs the read outside a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StorableAnalyticEvent>>() {
      @Override
      public List<StorableAnalyticEvent> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each column index is looked up once before the loop and throws if the column is
          // missing.
          final int _id = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _sessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _userId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _time = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _name = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _payload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          // Sized to the row count. An empty table gives an empty list.
          final List<StorableAnalyticEvent> _result = new ArrayList<StorableAnalyticEvent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(new StorableAnalyticEvent(_cursor.getString(_id), _cursor.getString(_sessionId),
                _cursor.getString(_userId), _cursor.getLong(_time), _cursor.getString(_name), _cursor.getString(_payload)));
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query in finally returns the query object to
          // Room's pool even when reading a row fails.
          _cursor.close();
          _statement.release();
        }
      }
    }, arg0);
  }
}

/*
 * Stores advertising events in a Room table. Each public method wraps its SQL in a Callable and
 * hands it to CoroutinesRoom.execute, which resumes the given Continuation with the result. The
 * constructor builds three reusable statements against the shared RoomDatabase: an
 * insert-or-replace over all eight columns, a delete by id, and a delete of every row. Writes pass
 * the transaction flag. getAll reads without it and can be cancelled. Inserts and array deletes
 * are handed to separate callable classes that receive this DAO.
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

import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class AdvertisingEventDaoImpl extends AdvertisingEventDao {
  /**
   * Used by every statement and callable here; the constructor also passes it to the superclass.
   */
  public final RoomDatabase __db;

  /**
   * Built once in the constructor; its bind method fills the eight placeholders of the insert
   * query from one event.
   */
  public final EntityInsertionAdapter<StorableAdvertisingEvent> __insertionAdapterOfStorableAdvertisingEvent;

  public final EntityDeletionOrUpdateAdapter<StorableAdvertisingEvent> __deletionAdapterOfStorableAdvertisingEvent;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AdvertisingEventDaoImpl(RoomDatabase __db) {
    super(__db);
    this.__db = __db;
    this.__insertionAdapterOfStorableAdvertisingEvent = new EntityInsertionAdapter<StorableAdvertisingEvent>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that collides on a unique key overwrite the stored row instead of
        // failing the insert.
        return "INSERT OR REPLACE INTO `StorableAdvertisingEvent` (`id`,`adId`,`timestamp`,`eventType`,`tracker`,`payload`,`sessionId`,`cookieId`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, StorableAdvertisingEvent value) {
        // Placeholders are 1-based and follow the column list order; each nullable String binds
        // SQL NULL when absent, since bindString rejects null.
        if (value.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.id);
        }
        if (value.adId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.adId);
        }
        // timestamp is a primitive long, so it needs no null check and is always bound.
        statement.bindLong(3, value.timestamp);
        if (value.eventType == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.eventType);
        }
        if (value.tracker == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.tracker);
        }
        if (value.payload == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.payload);
        }
        if (value.sessionId == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.sessionId);
        }
        if (value.cookieId == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.cookieId);
        }
      }
    };
    // Matches rows only by id; the other fields of the passed event play no part in the delete.
    this.__deletionAdapterOfStorableAdvertisingEvent = new EntityDeletionOrUpdateAdapter<StorableAdvertisingEvent>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `StorableAdvertisingEvent` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, StorableAdvertisingEvent value) {
        // A null id binds NULL, and because id = NULL is never true in SQL, such an event deletes
        // nothing.
        if (value.id == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.id);
        }
      }
    };
    // One compiled statement shared across calls; each acquire must be paired with a release so
    // the statement can be handed out again.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM StorableAdvertisingEvent";
        return _query;
      }
    };
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> arg0) {
    // The true flag asks Room to run the callable in a transaction context.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Acquired before the transaction begins and released in finally, after endTransaction, so
        // the statement is returned even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          // Without this mark, endTransaction rolls the delete back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, arg0);
  }

  @Override
  public Object insert(final StorableAdvertisingEvent[] entities,
      final Continuation<? super Unit> arg1) {
    // The event array and this DAO go to AdvertisingEventsInsertCallable, which does the row work
    // inside a write transaction context.
    return CoroutinesRoom.execute(__db, true, new AdvertisingEventsInsertCallable(this, entities), arg1);
  }

  @Override
  public Object delete(final StorableAdvertisingEvent[] entities,
      final Continuation<? super Unit> arg1) {
    // Same pattern as insert, with AdvertisingEventsDeleteCallable doing the per-row deletes.
    return CoroutinesRoom.execute(__db, true, new AdvertisingEventsDeleteCallable(this, entities), arg1);
  }

  @Override
  public Object getAll(final Continuation<? super List<StorableAdvertisingEvent>> arg0) {
    // Rows come back oldest timestamp first; rows with equal timestamps have no defined order
    // relative to each other.
    final String _sql = "SELECT * FROM StorableAdvertisingEvent ORDER BY timestamp ASC";
    // Zero arguments because the SQL has no placeholders; the pooled query is released in the
    // callable's finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lets a cancelled coroutine stop the query while it runs.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false: a plain read with no transaction around it.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StorableAdvertisingEvent>>() {
      @Override
      public List<StorableAdvertisingEvent> call() throws Exception {
        // The cursor is closed and the query released in finally, whether mapping succeeds or
        // throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indices are resolved by name once per call, so a missing column fails here before any
          // row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAdId = CursorUtil.getColumnIndexOrThrow(_cursor, "adId");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfTracker = CursorUtil.getColumnIndexOrThrow(_cursor, "tracker");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfCookieId = CursorUtil.getColumnIndexOrThrow(_cursor, "cookieId");
          // Sized to the cursor's row count; an empty table yields an empty list, not null.
          final List<StorableAdvertisingEvent> _result = new ArrayList<StorableAdvertisingEvent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final StorableAdvertisingEvent _item;
            final String _tmpId;
            // Each String column maps NULL to null; for example, a row whose payload is NULL gives
            // an event with a null payload.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpAdId;
            if (_cursor.isNull(_cursorIndexOfAdId)) {
              _tmpAdId = null;
            } else {
              _tmpAdId = _cursor.getString(_cursorIndexOfAdId);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpEventType;
            if (_cursor.isNull(_cursorIndexOfEventType)) {
              _tmpEventType = null;
            } else {
              _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            }
            final String _tmpTracker;
            if (_cursor.isNull(_cursorIndexOfTracker)) {
              _tmpTracker = null;
            } else {
              _tmpTracker = _cursor.getString(_cursorIndexOfTracker);
            }
            final String _tmpPayload;
            if (_cursor.isNull(_cursorIndexOfPayload)) {
              _tmpPayload = null;
            } else {
              _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            }
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final String _tmpCookieId;
            if (_cursor.isNull(_cursorIndexOfCookieId)) {
              _tmpCookieId = null;
            } else {
              _tmpCookieId = _cursor.getString(_cursorIndexOfCookieId);
            }
            // Argument order must match the constructor: id, adId, timestamp, eventType, tracker,
            // payload, sessionId, cookieId.
            _item = new StorableAdvertisingEvent(_tmpId,_tmpAdId,_tmpTimestamp,_tmpEventType,_tmpTracker,_tmpPayload,_tmpSessionId,_tmpCookieId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg0);
  }

  @Override
  public Object deleteByIds(final List<String> ids, final Continuation<? super Unit> arg1) {
    // The SQL is built on each call because the number of placeholders depends on ids.size().
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM StorableAdvertisingEvent WHERE id IN (");
        final int _inputSize = ids.size();
        // For three ids this appends ?,?,? and the statement becomes DELETE FROM
        // StorableAdvertisingEvent WHERE id IN (?,?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        // Bindings start at 1 and advance once per element, so a null element still takes a slot
        // and binds NULL, which matches no row.
        int _argIndex = 1;
        for (String _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex ++;
        }
        // The statement is compiled and bound before the transaction opens; only the delete itself
        // runs inside it.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }
}

package io.tormera.sdk

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase

/**
 * A table of events of type T; a generated-style DAO implements the queries over Room.
 */
abstract class EventDatabase<T>(private val roomDatabase: RoomDatabase) {
    abstract suspend fun insert(vararg entities: T)
    abstract suspend fun delete(vararg entities: T)
    abstract suspend fun getAll(): List<@JvmSuppressWildcards T>
    abstract suspend fun deleteByIds(ids: List<String>)
    abstract suspend fun deleteAll()

    /**
     * Calls changed after each write to the table named by type; the returned action stops that.
     */
    internal fun observe(type: Class<*>, changed: () -> Unit): DeferredAction {
        val observer = object : InvalidationTracker.Observer(type.simpleName) {
            override fun onInvalidated(tables: Set<String>) = changed()
        }
        roomDatabase.invalidationTracker.addObserver(observer)
        return DeferredAction { roomDatabase.invalidationTracker.removeObserver(observer) }
    }
}

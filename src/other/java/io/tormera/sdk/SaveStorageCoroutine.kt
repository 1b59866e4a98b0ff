/*
 * Suspend callable that saves its fixed StorageData through the given StorageWriter on each
 * invocation.
 */
package io.tormera.sdk

internal class SaveStorageCoroutine(
    private val storage: StorageWriter,
    private val data: StorageData,
) {
    suspend operator fun invoke() {
        storage.save(data)
    }
}

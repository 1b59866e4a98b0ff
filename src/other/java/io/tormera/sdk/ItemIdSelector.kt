/*
 * Maps a payload holder to its event name as the item id, never null.
 */
package io.tormera.sdk

internal object ItemIdSelector : (EventHolder.PayloadHolder) -> String? {
    override fun invoke(it: EventHolder.PayloadHolder): String {
        return it.event.name
    }
}

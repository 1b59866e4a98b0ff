/*
 * Holds an action that starts as the given block and can be reassigned.
 */
package io.tormera.sdk

internal class DeferredAction(block: () -> Unit) {
    var action: () -> Unit = block
}

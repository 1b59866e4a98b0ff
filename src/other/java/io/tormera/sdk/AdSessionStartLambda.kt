/*
 * Marks the session unpaused and running, then launches AdSessionLoop in a scope built from
 * session.context.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AdSessionStartLambda(private val session: AdSession) {
    fun start() {
        session.isPaused = false
        session.isRunning = true
        CoroutineScope(session.context).launch(block = AdSessionLoop(session))
    }
}

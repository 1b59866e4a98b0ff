package io.tormera.sdk

import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Total run time across pauses adds up to durationMillis. completion runs on mainDispatcher.
 */
internal class CountdownTimer(private val durationMillis: Long,
                              private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
                              private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
                              private val completion: suspend() -> Unit) {

    private var job: Job? = null
    private var startTimeMillis: Long = 0
    private var elapsedMillis: Long = 0

    fun pause() {
        val currentJob = job ?: return
        currentJob.cancel()
        job = null
        // Adds time since the last start. With 5000 ms duration, pausing after 2000 ms makes the
        // next start wait 3000 ms.
        elapsedMillis += Date().time - startTimeMillis
    }

    fun start() {
        // A timer of zero length has nothing to wait for: each start runs its completion.
        if (job != null || elapsedMillis >= durationMillis && durationMillis > 0) {
            return
        }
        startTimeMillis = Date().time
        job = CoroutineScope(ioDispatcher).launch {
            val waitTimeMillis = durationMillis - elapsedMillis
            delay(waitTimeMillis)
            withContext(mainDispatcher) {
                // Marking the timer as fully elapsed makes any later start call of a timer longer
                // than zero return at once.
                job = null
                elapsedMillis = durationMillis
                completion()
            }
        }
    }
}

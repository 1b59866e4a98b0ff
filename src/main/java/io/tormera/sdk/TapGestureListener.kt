/*
 * Turns single taps into an immediate tap action and a delayed callback with a null event, without
 * claiming scroll gestures.
 */
package io.tormera.sdk

import android.view.GestureDetector
import android.view.MotionEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class TapGestureListener(private val onTap: () -> Unit, private val onTapCallback: (WebEvent?) -> Unit) : GestureDetector.SimpleOnGestureListener() {

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // Each tap starts its own coroutine on the main thread, and nothing cancels it later.
        CoroutineScope(Dispatchers.Main).launch {
            onTap()
            // The callback fires 700 ms after the tap action
            delay(700)
            onTapCallback(null)
        }
        // Returning true marks the tap as consumed by the detector.
        return true
    }

    /**
     * Returning false leaves scroll handling to the view.
     */
    override fun onScroll(
        event: MotionEvent?,
        event2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ) = false
}

/*
 * Carries out the ad screen's user actions outside the video itself: start, close, click-through
 * and skip confirmation. A click records a REWARD_CLICK ad event for the given context before it
 * opens the install sheet, and close finishes the Activity passed in. The skip dialog reports SKIP
 * or CONTINUE through its callback.
 */
package io.tormera.sdk

import android.app.Activity
import android.app.AlertDialog

/**
 * What the ad screen does beyond playback: closing, the click to the store's install sheet, the
 * skip dialog.
 */
internal class FullscreenBehaviour(
    private val activity: Activity,
    private val communication: AdCommunication,
    private val appSheetDisplayController: AppSheetDisplayController,
    private val onAdStart: () -> Unit,
) {
    private var dialog: AlertDialog? = null

    fun onStart() = onAdStart()

    fun close(activity: Activity, source: AdContext) = activity.finish()

    fun click(activity: Activity, source: AdContext) {
        communication.services.event.saveAdEvent(AdEvent.REWARD_CLICK, communication.ad, adContext = source)
        appSheetDisplayController.open()
    }

    fun showSkipDialog(onResult: (SkipDialogResponse) -> Unit) {
        // Not cancelable, so back or an outside tap cannot dismiss it without an answer; the
        // reference is kept so release can dismiss it.
        dialog = AlertDialog.Builder(activity)
            .setMessage(R.string.lose_reward)
            .setPositiveButton(R.string.close_and_lose_reward) { _, _ -> onResult(SkipDialogResponse.SKIP) }
            .setNegativeButton(R.string.continue_watching) { _, _ -> onResult(SkipDialogResponse.CONTINUE) }
            .setCancelable(false)
            .show()
    }

    fun release() {
        dialog?.takeIf { it.isShowing }?.dismiss()
    }
}

/*
 * Opens the store app sheet for one ad using its store and impression ids, and calls onDismiss
 * when the sheet closes.
 */
package io.tormera.sdk

import android.app.Activity

internal class AppSheetInvoker(
    private val adInfo: AdInfo,
    private val manager: AppSheetManager,
    private val activity: Activity,
    private val onDismiss: () -> Unit,
) {

    fun show() {
        val request = AppSheetRequest(adInfo.appStoreId, adInfo.impressionId)
        manager.appStore.openAppSheet(request, activity, object : AppSheetListener {
            // Nothing happens on show; onDismiss fires only on dismiss or skip.
            override fun onShown() {
            }

            override fun onDismissed() {
                onDismiss()
            }

            override fun onSkipped() {
                onDismiss()
            }
        })
    }

}

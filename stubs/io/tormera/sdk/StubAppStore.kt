// Stand-in for the app store's install sheet, which is outside the program: it records each
// request, reports the sheet shown, then dismissed.
package io.tormera.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper

internal class StubAppStore : AppStore {
    val requests = mutableListOf<AppSheetRequest>()

    override fun openAppSheet(request: AppSheetRequest, activity: Activity, listener: AppSheetListener) {
        requests += request
        listener.onShown()
        Handler(Looper.getMainLooper()).post { listener.onDismissed() }
    }
}

/*
 * Bundles the dependencies that app-sheet code shares, plus a mutable pendingLaunch flag that
 * starts false.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

internal class AppSheetManager(
    val logger: Logger,
    val repository: AppRepository,
    val appStore: AppStore,
    val ad: AdInstance,
    val mainDispatcher: CoroutineDispatcher,
) {

    var pendingLaunch = false

}

/*
 * Runs one fullscreen ad. onCreate takes SdkContext's showing ad and the video path from the
 * Intent and wires the view model with everything it needs: communication, a network token, the
 * app-sheet controller, fullscreen behaviour, an optional skip countdown and the player. It then
 * composes the video, progress bar and overlay, and adds the end screen once the ad has ended.
 * Lifecycle events reach the video through a state field, and any error posted by the view model
 * finishes the activity. onDestroy passes the ad to SdkContext's onAdClosed, but only when the
 * activity is really finishing.
 */
package io.tormera.sdk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The ad screen: plays SdkContext's showing ad from the video file named in its Intent.
 */
class AdActivity : ComponentActivity() {
    /**
     * Starts as ON_RESUME, so the video surface acts as resumed until the observer added in
     * onCreate reports a real event.
     */
    private val lifecycleEvent = mutableStateOf(Lifecycle.Event.ON_RESUME)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sdk = SdkContext.current
        val ad = sdk?.showingAd
        val videoPath = intent.getStringExtra(EXTRA_VIDEO_PATH)
        // With nothing to play, the screen closes at once. When sdk and ad exist but the path is
        // missing, onDestroy still reports the close, because isFinishing is then true.
        if (sdk == null || ad == null || videoPath == null) {
            finish()
            return
        }
        // ViewModelProvider keeps the same view model across configuration changes, so the fields
        // below are assigned again on every onCreate.
        val viewModel = ViewModelProvider(this)[AdPlaybackViewModel::class.java]
        viewModel.adId = ad.advertising.id
        viewModel.communication = sdk.communication(ad)
        viewModel.networkToken = NetworkToken()
        val appSheets = AppSheetDisplayController(
            AppSheetManager(AdLogger(AppSheetManager::class), sdk.services, sdk.appStore, ad, Dispatchers.Main), this)
        // This callback reports the impression and then starts the skip countdown. pendingPlayback
        // stays null when skipping is disabled, and then only the impression is reported.
        viewModel.fullscreenBehaviour = FullscreenBehaviour(this, viewModel.communication, appSheets) {
            viewModel.reportImpression()
            viewModel.pendingPlayback?.start()
        }
        // An INTERSTITIAL takes the interstitial flag and delay, and every other format takes the
        // rewarded ones. For example, enabled with a delay of 5 gives a 5000 ms CountdownTimer
        // that sets skippable to true.
        val skip = sdk.metaConfig.run {
            if (ad.type == AdFormat.INTERSTITIAL) isPlaybackSkipInterstitialEnabled to playbackSkipInterstitialDelaySeconds
            else isPlaybackSkipRewardedEnabled to playbackSkipRewardedDelaySeconds
        }
        if (skip.first) {
            viewModel.pendingPlayback = CountdownTimer(skip.second * 1000L) { viewModel.skippable.value = true }
        }
        viewModel.adPlayer = AdPlayer(videoPath, viewModel)
        viewModel.refreshAppInstallMeta()
        // With an icon URL, the image loads on the network token's scope, and the meta is
        // refreshed again on the main thread so it can pick up the icon. Without a URL, only the
        // refresh above runs.
        ad.advertising.icon.url?.let { url ->
            viewModel.networkToken.scope.launch {
                sdk.imageLoader.loadImageSuspend(url)
                withContext(Dispatchers.Main) { viewModel.refreshAppInstallMeta() }
            }
        }
        viewModel.errors.observe(this) { finish() }
        lifecycle.addObserver(LifecycleEventObserver { _, event -> lifecycleEvent.value = event })

        val uiManager = FullscreenUIManager(this)
        setContent {
            MaterialTheme {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                        .testTag("adScreen")
                        .clickable { onTap(viewModel) }
                ) {
                    // Once the ad has ended (played out or skipped) the video stays paused, whatever the lifecycle.
                    VideoSurface(Modifier.fillMaxSize(), viewModel, if (viewModel.ended.value) Lifecycle.Event.ON_PAUSE else lifecycleEvent.value)
                    ProgressBar(Modifier.align(Alignment.BottomCenter), viewModel)
                    FullscreenOverlay(viewModel, uiManager)
                }
                // ended switches the video to ON_PAUSE and composes the end screen over the last
                // frame.
                if (viewModel.ended.value) EndScreen(viewModel, sdk.metaConfig, uiManager, appSheets)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val sdk = SdkContext.current
        val ad = sdk?.showingAd
        // A destroy caused by a configuration change has isFinishing false, so the ad stays the
        // showing ad and the recreated activity finds it again in onCreate.
        if (isFinishing && sdk != null && ad != null) sdk.onAdClosed(ad)
    }

    /**
     * Once the ad has ended: the end screen over the last frame and, when MetaConfig enables it, the
     * completion app sheet after its delay.
     */
    @Composable
    private fun EndScreen(viewModel: AdPlaybackViewModel, metaConfig: MetaConfig, uiManager: FullscreenUIManager, appSheets: AppSheetDisplayController) {
        // Set by the completion countdown and cleared when the app sheet hides.
        val showCompletion = remember { mutableStateOf(false) }
        // Keyed on Unit, so this runs once when the end screen enters composition, not on every
        // recomposition. For example, a delay of 3 gives a 3000 ms timer stored in pendingAction.
        LaunchedEffect(Unit) {
            viewModel.refreshAppInstallMeta()
            if (metaConfig.isAdCompletionAppSheetEnabled) {
                viewModel.pendingAction = CountdownTimer(metaConfig.adCompletionAppSheetDelaySeconds * 1000L) {
                    showCompletion.value = true
                }.also { it.start() }
            }
        }
        // unclaimedRewards picks the plural form and also fills its placeholder. EndScreenContent
        // treats a count of 0 as the reward being claimed.
        val meta = viewModel.getAppInstallMeta().value
        showEndScreen(
            fullscreenUIManager = uiManager,
            content = EndScreenContent(meta, resources.getQuantityString(R.plurals.claim_rewards, meta.unclaimedRewards, meta.unclaimedRewards)),
            appSheetDisplayController = appSheets,
            closeAfterClaim = true,
            isGetEnabled = appSheets.showing.value,
            hasCompleted = viewModel.completed,
            onClose = { viewModel.fullscreenBehaviour.close(this, AdContext.ENDSCREEN) },
            onClaimLaterClick = { viewModel.onClaimLaterClick(this) },
            onGetClick = { viewModel.showAd(this, AppInstallViewType.FULLSCREEN) },
            showCompletionScreen = showCompletion.value,
            onAppSheetHide = { showCompletion.value = false },
        )
    }

    /**
     * A tap resumes a paused video, else shows the player controls for 2 s.
     */
    private fun onTap(viewModel: AdPlaybackViewModel) {
        // After the end, taps are ignored and the end screen takes input through its own buttons.
        if (viewModel.ended.value) return
        // When the overlay or ready state is showing, a tap clears both and resumes. Otherwise the
        // previous hide job is cancelled before a new one starts, so an older timer cannot hide
        // the toast early.
        if (viewModel.overlayVisible.value || viewModel.ready.value) {
            viewModel.overlayVisible.value = false
            viewModel.ready.value = false
            viewModel.resumePlayback()
        } else {
            viewModel.toastVisible.value = true
            viewModel.hideJob?.cancel()
            viewModel.hideToastAfterDelay()
        }
    }

    companion object {
        /**
         * AdController.display puts the prepared video's path under this key.
         */
        const val EXTRA_VIDEO_PATH = "io.tormera.sdk.VIDEO_PATH"
    }
}

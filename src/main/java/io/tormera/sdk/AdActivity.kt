package io.tormera.sdk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider

/**
 * The ad screen: plays SdkContext's showing ad from the video file named in its Intent.
 */
class AdActivity : ComponentActivity() {
    private val lifecycleEvent = mutableStateOf(Lifecycle.Event.ON_RESUME)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sdk = SdkContext.current
        val ad = sdk?.showingAd
        val videoPath = intent.getStringExtra(EXTRA_VIDEO_PATH)
        if (sdk == null || ad == null || videoPath == null) {
            finish()
            return
        }
        val viewModel = ViewModelProvider(this)[AdPlaybackViewModel::class.java]
        viewModel.adId = ad.advertising.id
        viewModel.communication = sdk.communication(ad)
        viewModel.networkToken = NetworkToken()
        viewModel.fullscreenBehaviour = FullscreenBehaviour(this, viewModel.communication) {
            viewModel.reportImpression()
            viewModel.pendingPlayback?.start()
        }
        val skip = sdk.metaConfig.run {
            if (ad.type == AdFormat.INTERSTITIAL) isPlaybackSkipInterstitialEnabled to playbackSkipInterstitialDelaySeconds
            else isPlaybackSkipRewardedEnabled to playbackSkipRewardedDelaySeconds
        }
        if (skip.first) {
            viewModel.pendingPlayback = CountdownTimer(skip.second * 1000L) { viewModel.skippable.value = true }
        }
        viewModel.adPlayer = AdPlayer(videoPath, viewModel)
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
                    VideoSurface(Modifier.fillMaxSize(), viewModel, lifecycleEvent.value)
                    ProgressBar(Modifier.align(Alignment.BottomCenter), viewModel)
                    FullscreenOverlay(viewModel, uiManager)
                }
            }
        }
    }

    /**
     * A tap resumes a paused video, else shows the player controls for 2 s.
     */
    private fun onTap(viewModel: AdPlaybackViewModel) {
        if (viewModel.ended.value) return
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
        const val EXTRA_VIDEO_PATH = "io.tormera.sdk.VIDEO_PATH"
    }
}

/*
 * Draws the ad player's Compose UI: a progress bar, a SurfaceView for video, and a fading overlay
 * with skip, mute and info buttons. Every piece reads and writes state held in
 * AdPlaybackViewModel, so a button tap or a change in playback state recomposes the pieces that
 * read it. VideoSurface turns lifecycle events into pause and resume calls, but only while the
 * overlay is hidden and `ready` is false. The info button sets `ready`, which stops that lifecycle
 * handling as well as hiding the controls.
 */
package io.tormera.sdk

import android.graphics.Rect
import android.view.SurfaceView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle

@Composable
internal fun ProgressBar(modifier: Modifier = Modifier, viewModel: AdPlaybackViewModel) {
    // The progress value comes from the ProgressCalculator passed to derivedStateOf, which is read
    // once on each composition.
    LinearProgressIndicator(
        progress = derivedStateOf(ProgressCalculator(viewModel)).value,
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colors.primary,
        backgroundColor = Color.Transparent
    )
}

@Composable
internal fun VideoSurface(modifier: Modifier, viewModel: AdPlaybackViewModel, lifecycle: Lifecycle.Event) {
    val context = LocalContext.current
    // Starts at ON_RESUME, so an ON_RESUME passed in first does nothing, while an ON_PAUSE pauses
    // playback.
    val currentEvent = remember { mutableStateOf(Lifecycle.Event.ON_RESUME) }

    // The factory builds the SurfaceView once. The update block runs again when the state it reads
    // changes, and then acts on the lifecycle event.
    AndroidView(
        factory = { _ ->
            SurfaceView(context).apply {
                // The callback gets both the view model and this SurfaceView, which ties surface
                // events to playback.
                holder.addCallback(VideoSurfaceCallback(viewModel, this))
            }
        },
        update = {
            if (!viewModel.overlayVisible.value && !viewModel.ready.value && currentEvent.value != lifecycle) {
                // Recording the event before acting on it means a repeat is ignored. For example,
                // ON_PAUSE then ON_PAUSE pauses once, and a later ON_RESUME resumes. Other events
                // are recorded but cause no call.
                currentEvent.value = lifecycle
                when (lifecycle) {
                    Lifecycle.Event.ON_PAUSE -> viewModel.pausePlayback()
                    Lifecycle.Event.ON_RESUME -> viewModel.resumePlayback()
                    else -> {}
                }
            }
        },
        modifier = modifier
    )
}

@Composable
internal fun FullscreenOverlay(viewModel: AdPlaybackViewModel, fullscreenUIManager: FullscreenUIManager) {
    // The controls exist only while toastVisible is true, and they fade in and out as it changes.
    FadeAnimation(visible = viewModel.toastVisible.value) {
        PlayerControls(viewModel, fullscreenUIManager)
    }
}

@Composable
internal fun PlayerControls(viewModel: AdPlaybackViewModel, fullscreenUIManager: FullscreenUIManager) {
    val isTablet = isTablet()
    val configuration = LocalConfiguration.current
    val currentOrientation = remember { mutableStateOf(configuration.orientation) }
    // Compares the remembered orientation with the current one, then stores the current one, so
    // this flag is true for just one composition after a rotation.
    val hasOrientationChanged = currentOrientation.value != configuration.orientation
    currentOrientation.value = configuration.orientation
    // Tablets get larger padding and wider spacing between the controls.
    val verticalPadding = if (isTablet) 40.dp else 30.dp
    val edgePadding = if (isTablet) 30.dp else 20.dp
    val margin = if (isTablet) 20.dp else 5.dp

    // A single zero-sized Rect is the starting value for both remembered bounds and the value they
    // reset to.
    val rect = Rect(0, 0, 0, 0)
    val skipButtonRect = remember { mutableStateOf(rect) }
    val controlsRect = remember { mutableStateOf(rect) }
    // Measured control bounds are stale after a rotation, so start over
    if (hasOrientationChanged) {
        skipButtonRect.value = rect
        controlsRect.value = rect
    }
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .padding(horizontal = edgePadding, vertical = verticalPadding),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Both withRectPadding calls read the same remembered rect. The second call also gets
            // the UI manager and a callback that stores a new rect, and storing it recomposes both
            // calls.
            FadeAnimation(
                modifier = Modifier
                    .withRectPadding(skipButtonRect.value)
                    .withRectPadding(skipButtonRect.value, fullscreenUIManager) { skipButtonRect.value = it },
                visible = viewModel.skippable.value,
                animationDuration = 500
            ) {
                // Shown only while `skippable` is true. It fades in over 500 ms, and SkipAction
                // gets the view model.
                IconButton(
                    Modifier
                        .alpha(0.7f)
                        .testTag("skipButton"), SkipAction(viewModel),
                    R.drawable.skip
                )
            }
        }
        Row(
            modifier = Modifier
                .withRectPadding(controlsRect.value)
                .withRectPadding(controlsRect.value, fullscreenUIManager) { controlsRect.value = it },
            horizontalArrangement = Arrangement.spacedBy(margin, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val iconResId = if (viewModel.muted.value) R.drawable.sound_off else R.drawable.sound
            IconButton(
                Modifier
                    .alpha(0.4f)
                    .testTag("muteButton"), {
                    // The flipped muted value drives both the player and the icon chosen above.
                    viewModel.muted.value = !viewModel.muted.value
                    viewModel.adPlayer.setMuted(viewModel.muted.value)
                    // Cancelling the pending hide and starting a new one keeps the controls
                    // visible for a full delay after each tap.
                    viewModel.hideJob?.cancel()
                    viewModel.hideToastAfterDelay()
                }, iconResId
            )
            IconButton(
                Modifier
                    .alpha(0.4f)
                    .testTag("infoButton"), {
                // Pauses playback and sets `ready`, which also stops VideoSurface from acting on
                // lifecycle events. The hide timer is cancelled because the controls are hidden at
                // once.
                viewModel.pausePlayback()
                viewModel.ready.value = true
                viewModel.hideJob?.cancel()
                viewModel.toastVisible.value = false
            },
                R.drawable.info
            )
        }
    }
}

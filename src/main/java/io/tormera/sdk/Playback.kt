/*
 * Holds the ad screen's playback parts: an AdPlayer around MediaPlayer and small adapters between
 * the view model and the UI. AdPlayer prepares asynchronously when built and starts once prepared,
 * unless pause was called first. While the video plays, a runnable on the main looper reports
 * position and duration. The adapters compute progress, attach the video surface to the player and
 * send the skip action to the view model's dialog.
 */
package io.tormera.sdk

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

internal interface AdPlaybackListener {
    fun onProgress(current: Float, total: Float)
    fun onFinish()
    fun onError(showError: ShowError)
}

/**
 * Given by the host: the playback milestones of the ad being shown.
 */
fun interface ShowPlaybackListener {
    fun onShowPlaybackEvent(event: PlaybackEvent)
}

internal class ShowError(val type: Type) {
    enum class Type { SKIPPED, MEDIA_PLAYER_ERROR, MEDIA_FILE_NOT_FOUND }
}

internal enum class SkipDialogResponse { SKIP, CONTINUE }

internal enum class AppInstallViewType { SMALL, FULLSCREEN }

/**
 * Plays the ad's video with MediaPlayer and reports its progress to the listener every 100 ms
 * while it plays. Once completed it does not start again.
 */
internal class AdPlayer(path: String, private val listener: AdPlaybackListener) {
    val player = MediaPlayer()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The flags keep play and pause away from MediaPlayer calls before preparation, after
     * completion and after release.
     */
    private var prepared = false
    private var completed = false
    private var released = false
    /**
     * True at first so the video starts by itself once prepared; pause clears it, so a preparation
     * that finishes later does not start playback.
     */
    private var playWhenReady = true

    private val poll = object : Runnable {
        override fun run() {
            listener.onProgress(player.currentPosition.toFloat(), player.duration.toFloat())
            // Reschedules itself every 100 ms; at 2500 of 30000 ms the listener receives (2500f,
            // 30000f).
            handler.postDelayed(this, 100)
        }
    }

    init {
        player.setOnPreparedListener {
            prepared = true
            if (playWhenReady) play()
        }
        player.setOnCompletionListener {
            completed = true
            handler.removeCallbacks(poll)
            listener.onFinish()
        }
        player.setOnErrorListener { _, _, _ ->
            handler.removeCallbacks(poll)
            listener.onError(ShowError(ShowError.Type.MEDIA_PLAYER_ERROR))
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        try {
            player.setDataSource(path)
            player.prepareAsync()
        } catch (e: IOException) {
            // The player stays unprepared here, so later play calls do nothing.
            listener.onError(ShowError(ShowError.Type.MEDIA_FILE_NOT_FOUND))
        }
    }

    fun play() {
        playWhenReady = true
        if (prepared && !completed && !released && !player.isPlaying) {
            player.start()
            // Removing before posting keeps a single poll loop even if play runs again.
            handler.removeCallbacks(poll)
            handler.post(poll)
        }
    }

    fun pause() {
        playWhenReady = false
        handler.removeCallbacks(poll)
        if (prepared && !released && player.isPlaying) player.pause()
    }

    /**
     * The mute button's sound toggle: true silences the video.
     */
    fun setMuted(muted: Boolean) {
        val volume = if (muted) 0f else 1f
        player.setVolume(volume, volume)
    }

    fun setDisplay(holder: SurfaceHolder?) {
        if (!released) player.setDisplay(holder)
    }

    fun release() {
        released = true
        handler.removeCallbacks(poll)
        player.release()
    }
}

/**
 * The scope of the ad screen's network work; dispose cancels what is still running.
 */
internal class NetworkToken(dispatcher: CoroutineDispatcher = Dispatchers.IO) {
    val scope = CoroutineScope(SupervisorJob() + dispatcher)

    fun dispose() = scope.cancel()
}

internal class ProgressCalculator(private val viewModel: AdPlaybackViewModel) : () -> Float {
    /**
     * 15000 of 30000 gives 0.5; coerceIn caps any overshoot past the duration at 1.
     */
    override fun invoke() = (viewModel.progress.value / viewModel.duration.value).coerceIn(0f, 1f)
}

internal class VideoSurfaceCallback(private val viewModel: AdPlaybackViewModel, private val surfaceView: SurfaceView) :
    SurfaceHolder.Callback {
    /**
     * Attaches the SurfaceView's own holder; surfaceDestroyed detaches it so the player stops
     * drawing to a surface that is gone.
     */
    override fun surfaceCreated(holder: SurfaceHolder) = viewModel.adPlayer.setDisplay(surfaceView.holder)
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) = viewModel.adPlayer.setDisplay(null)
}

internal class SkipAction(private val viewModel: AdPlaybackViewModel) : () -> Unit {
    override fun invoke() = viewModel.showSkipDialog()
}

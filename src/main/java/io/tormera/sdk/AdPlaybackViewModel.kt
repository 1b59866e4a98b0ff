/*
 * Holds the Compose state and callbacks for playing one ad. Player callbacks (onProgress,
 * onFinish, onError) update that state and report quartile, finish and error events through
 * communication's services, while UI actions such as skip, claim later and show ad are passed to
 * fullscreenBehaviour. The lateinit fields adId, adPlayer, communication, networkToken and
 * fullscreenBehaviour must be assigned before any callback or action runs. refreshAppInstallMeta
 * must run before getAppInstallMeta. The finished flag stops the end of the ad from being reported
 * twice, and playbackStep records how far quartile reporting has got.
 */
package io.tormera.sdk

import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.round

internal class AdPlaybackViewModel : ViewModel(), AdPlaybackListener {

    val overlayVisible = mutableStateOf(false)
    val ready = mutableStateOf(false)
    val progress = mutableStateOf(0f)
    /**
     * Starts at 1f, which onProgress reads as "total not yet known" and replaces with the first
     * reported total.
     */
    val duration = mutableStateOf(1f)
    val paused = mutableStateOf(false)
    val finished = mutableStateOf(false)
    val ended = mutableStateOf(false)
    val errors = MutableLiveData<ShowError>()
    val toastVisible = mutableStateOf(false)
    val muted = mutableStateOf(false)
    val skippable = mutableStateOf(false)

    /**
     * Only created by refreshAppInstallMeta, so getAppInstallMeta throws if it is called before
     * any refresh.
     */
    private lateinit var _appInstallMeta: MutableState<AppInstallMeta>

    var hideJob: Job? = null
    var pendingAction: CountdownTimer? = null
    var completed = false
    var claimLater = false
    var skipped = false
    var pendingPlayback: CountdownTimer? = null

    private val logger = AdLogger(AdPlaybackViewModel::class)
    lateinit var adId: String
    lateinit var adPlayer: AdPlayer
    lateinit var communication: AdCommunication
    lateinit var networkToken: NetworkToken
    lateinit var fullscreenBehaviour: FullscreenBehaviour
    /**
     * Counts the quartile events already sent, from 0 (none) to 4 (third quartile sent).
     */
    var playbackStep = 0
    private var adSize: AppInstallViewType? = null

    override fun onProgress(current: Float, total: Float) {
        // Only overwritten while it still holds the initial 1f, so the first reported total
        // sticks.
        if (duration.value == 1f) {
            duration.value = total
        }
        progress.value = current

        // Progress keeps updating after the finish, but no more quartile events are sent.
        if (finished.value) {
            return
        }

        // round to 2 decimals
        var multiplier = 1.0
        // The multiplier ends at 100. For example, current 2.49 and total 10 give 0.249, which
        // rounds to 0.25 and so already counts as the first quartile.
        repeat(2) { multiplier *= 10 }
        val progressRounded = round((current / total).toDouble() * multiplier) / multiplier

        this.communication.run {
            // Each call moves at most one step, so a jump from 0 to 0.8 sends START now and the
            // other quartiles on the following calls, in order.
            val quartile = when {
                playbackStep == 0 && progressRounded > 0 -> {
                    playbackStep += 1
                    QuartileEvent.START
                }

                playbackStep == 1 && progressRounded >= 0.25 -> {
                    playbackStep += 1
                    QuartileEvent.FIRST_QUARTILE
                }

                playbackStep == 2 && progressRounded >= 0.5 -> {
                    playbackStep += 1
                    QuartileEvent.MIDPOINT
                }

                playbackStep == 3 && progressRounded >= 0.75 -> {
                    playbackStep += 1
                    QuartileEvent.THIRD_QUARTILE
                }

                else -> null
            }

            quartile?.let {
                logger.debug("onPlaying - ${it.name}")
                services.event.saveAdEvent(it.videoEvent, ad)
                services.analytics.trackAdEvent(
                    AnalyticEvent(
                        "show_playback",
                        hashMapOf("event" to it.playbackEvent.raw())
                    ),
                    ad
                )

                showPlaybackListener.onShowPlaybackEvent(it.playbackEvent)

                // playbackStep leaves 0 only once, so onStart runs once per ad.
                if (quartile == QuartileEvent.START) {
                    fullscreenBehaviour.onStart()
                }
            }
        }
    }

    override fun onFinish() {
        // skipAd also sets finished, so a natural end after a skip reports nothing.
        if (finished.value) {
            return
        }
        logger.debug("onFinish - adId = $adId")
        finished.value = true
        completed = true
        communication.run {
            services.analytics.trackAdEvent(
                AnalyticEvent.showFinish(null as String?),
                ad
            )
            services.event.saveAdEvent(AdEvent.VIDEO_END, ad)
        }
        ended.value = true
    }

    override fun onError(showError: ShowError) {
        logger.debug("onError - adId = $adId, error = ${showError.type}")
        errors.value = showError
    }

    fun onClaimLaterClick(activity: Activity) {
        logger.debug("onClaimLaterClick - adId = $adId")
        cancelPendingAction()
        claimLater = true
        fullscreenBehaviour.close(activity, AdContext.AUTO)
    }

    fun showAd(activity: Activity, type: AppInstallViewType) {
        logger.debug("showAd - adId = $adId, type = $type")
        fullscreenBehaviour.click(
            activity, when (type) {
                AppInstallViewType.SMALL -> AdContext.OVERLAY
                AppInstallViewType.FULLSCREEN -> AdContext.ENDSCREEN
            }
        )
        cancelPendingAction()
    }

    fun refreshAppInstallMeta(
        consentGiven: Boolean = communication.consentStore.load().consentGiven
    ) {
        // Shows the full-screen layout once playback has finished and the small overlay before
        // that.
        adSize = if (finished.value) AppInstallViewType.FULLSCREEN else AppInstallViewType.SMALL

        val imageSpec =
            communication.ad.advertising.icon.url?.let { communication.imageLoader.loadImage(it) }

        val authResult = communication.authenticator.getResult()
        // A missing auth result counts as authenticated, and the online reward claim is offered
        // only for REWARDED ads.
        val authenticated = authResult?.isAuthenticated() ?: true
        val claimRewardOnlineEnabled = authenticated && communication.ad.type == AdFormat.REWARDED

        // The count passed here is the number of cache items not yet consumed.
        val newData = AppInstallMeta(
            adSize,
            consentGiven,
            claimRewardOnlineEnabled,
            imageSpec?.result?.getOrNull(),
            communication.adCache.items.toList().filter { !it.consumed }.size,
            AdInfoProvider(communication.ad.advertising)
        )

        // Updating the existing state keeps the State object returned by getAppInstallMeta the
        // same, so observers see the new data.
        if (::_appInstallMeta.isInitialized) {
            _appInstallMeta.value = newData
        } else {
            _appInstallMeta = mutableStateOf(newData)
        }
    }

    fun cancelPendingAction() {
        // The timer is paused before the reference is dropped so it does not keep counting.
        pendingAction?.pause()
        pendingAction = null
    }

    fun getAppInstallMeta(): State<AppInstallMeta> {
        return _appInstallMeta
    }

    fun hideToastAfterDelay() {
        logger.debug("hideToastAfterDelay")
        if (toastVisible.value) {
            hideJob = CoroutineScope(Dispatchers.IO).launch {
                delay(2000)
                toastVisible.value = false
            }
        }
    }

    fun pausePlayback() {
        adPlayer.pause()
        pendingPlayback?.pause()
    }

    fun resumePlayback() {
        adPlayer.play()
        pendingPlayback?.start()
    }

    fun reportImpression() {
        communication.impressionReporter.report(
            listOf(communication.ad.advertising)
        )
    }

    fun skipAd() {
        logger.debug("skipAd")
        communication.run {
            services.analytics.trackAdEvent(
                AnalyticEvent.showFinish(ShowError.Type.SKIPPED),
                ad
            )
            services.event.saveAdEvent(AdEvent.SKIP, ad)
        }
        finished.value = true
        ended.value = true
        overlayVisible.value = false
        skipped = true
    }

    fun showSkipDialog() {
        logger.debug("showSkipDialog")
        if (!skippable.value) {
            return
        }
        // adSize is null until the first refresh, so before that the dialog can still open.
        if (adSize == AppInstallViewType.FULLSCREEN) {
            return
        }
        fullscreenBehaviour.showSkipDialog { result ->
            when (result) {
                SkipDialogResponse.SKIP -> skipAd()
                // Keeps the ad paused behind the overlay, cancels any pending toast hide and hides
                // the toast at once.
                SkipDialogResponse.CONTINUE -> {
                    pausePlayback()
                    overlayVisible.value = true
                    hideJob?.cancel()
                    toastVisible.value = false
                }

                else -> {}
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Returns without releasing anything if communication was never assigned; otherwise
        // adPlayer, networkToken and fullscreenBehaviour must also be set, or accessing them
        // throws.
        if (!this::communication.isInitialized) {
            return
        }
        adPlayer.release()
        networkToken.dispose()
        fullscreenBehaviour.release()
    }
}

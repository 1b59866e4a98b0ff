/*
 * AdScreenFixture launches the real AdActivity for a rewarded ad whose manifest meta, tracking
 * URLs and video length each test sets, and PlaybackTest uses it to check playback. launch caches
 * the manifest, registers the video's MediaInfo with ShadowMediaPlayer, installs a listener that
 * collects PlaybackEvents into played and sets sdk.showingAd, all before the activity starts, then
 * takes the screen's AdPlaybackViewModel. Video time moves only when play idles the main looper.
 * Tests read results back through rows() for tracking events and analytics() for analytics events.
 */
package io.tormera.sdk

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Helpers for tests that show an ad on the real ad screen, its video played by ShadowMediaPlayer. */
internal open class AdScreenFixture {
    val appStore = StubAppStore()
    private val io = TestIo()
    val sdk = SdkContext(app, "test-key", appStore, StubAdServer(), io.dispatcher)
    val played = mutableListOf<PlaybackEvent>()
    /**
     * Set by launch; reading it before a launch throws.
     */
    lateinit var viewModel: AdPlaybackViewModel
    /**
     * One URL per tracking type, so each stored event type maps to one row and the counts from
     * rows() are event counts.
     */
    private val urls = AdInfo.TrackingUrls(listOf("https://t.example/imp"), listOf("https://t.example/click"),
        skip = listOf("https://t.example/skip"), videoStart = listOf("https://t.example/start"),
        firstQuartile = listOf("https://t.example/q1"), midpoint = listOf("https://t.example/mid"),
        thirdQuartile = listOf("https://t.example/q3"), videoEnd = listOf("https://t.example/end"))

    /**
     * Every launched screen, closed after the test; tests that relaunch remove and close the old
     * one first.
     */
    val scenarios = mutableListOf<ActivityScenario<AdActivity>>()

    @After fun closeScreens() {
        // Cancels each screen's pending controls-hide job before closing it, then drains the
        // queued IO work.
        scenarios.forEach { scenario -> scenario.onActivity { viewModel.hideJob?.cancel() }.close() }
        io.drain()
    }

    fun launch(meta: String = "", mediaInfo: ShadowMediaPlayer.MediaInfo = ShadowMediaPlayer.MediaInfo(4000, 0)): ActivityScenario<AdActivity> {
        val ads = ComponentLocator.gson.toJson(listOf(adInfo(urls = urls)))
        sdk.storage.saveManifest(ComponentLocator.gson.fromJson("""{"meta":{$meta},"config":{"ads":[],"cache":[]},"ads":$ads}""", ManifestDTO::class.java))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/ads/video.mp4"), mediaInfo)
        sdk.showPlaybackListener = ShowPlaybackListener { played += it }
        sdk.showingAd = AdInstance(AdFormat.REWARDED, "unit1", adInfo(urls = urls))
        // The path must match the one registered with ShadowMediaPlayer above, or the player has
        // no media info for it.
        return ActivityScenario.launch<AdActivity>(Intent(app, AdActivity::class.java).putExtra(AdActivity.EXTRA_VIDEO_PATH, "/ads/video.mp4"))
            .onActivity { viewModel = ViewModelProvider(it)[AdPlaybackViewModel::class.java] }.also { scenarios += it }
    }

    /** A player that never gets ready, for tests that drive the view model's progress themselves. */
    val stillVideo get() = ShadowMediaPlayer.MediaInfo(4000, -1)
    /**
     * Reports progress against a total of 10, so progress(1f) means 10 percent in.
     */
    fun progress(current: Float) = viewModel.onProgress(current, 10f)
    /** Shows the player controls without their 2 s hide, which would race the test's checks. */
    fun showControls(compose: ComposeTestRule) {
        compose.onNodeWithTag("adScreen").performClick()
        viewModel.hideJob?.cancel()
    }

    fun play(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    /**
     * Maps each stored event type to its number of rows.
     */
    fun rows() = runBlocking { sdk.services.event.loadEvents() }.groupingBy { it.event }.eachCount()
    fun analytics(name: String) = runBlocking { sdk.services.analytics.loadEvents() }.filter { it.eventType == name }
}

@RunWith(RobolectricTestRunner::class)
internal class PlaybackTest : AdScreenFixture() {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun playingToTheEndStoresEachQuartileOnceInOrderThenVideoEnd() {
        launch()
        // 4500 ms runs past the end of the default 4000 ms video.
        play(4500)
        waitFor("video end") { rows()[AdEvent.VIDEO_END] == 1 && analytics("show_finish").size == 1 }
        // The listener gets no event for the end, which shows up only as the VIDEO_END row.
        assertEquals(listOf(PlaybackEvent.START, PlaybackEvent.FIRST_QUARTILE, PlaybackEvent.MIDPOINT, PlaybackEvent.THIRD_QUARTILE), played)
        assertEquals(mapOf(AdEvent.IMPRESSION to 1, AdEvent.VIDEO_START to 1, AdEvent.VIDEO_1ST_QUARTILE to 1,
            AdEvent.VIDEO_MIDPOINT to 1, AdEvent.VIDEO_3RD_QUARTILE to 1, AdEvent.VIDEO_END to 1), rows())
        // One show_playback analytics event is expected for each of the four listener events.
        waitFor("show_playback") { analytics("show_playback").size == 4 }
    }

    /**
     * Progress of 8 out of 10 is past three quartiles, yet each call moves one step: the first
     * call gives START and the second FIRST_QUARTILE.
     */
    @Test fun aJumpInProgressSendsOnlyTheNextQuartilePerCall() {
        launch().onActivity {
            viewModel.onProgress(8f, 10f)
            assertEquals(listOf(PlaybackEvent.START), played)
            viewModel.onProgress(8f, 10f)
        }
        assertEquals(listOf(PlaybackEvent.START, PlaybackEvent.FIRST_QUARTILE), played)
    }

    @Test fun muteTogglesTheIconAndTheSound() {
        // stillVideo never becomes ready, so only the clicks below change the player.
        launch(mediaInfo = stillVideo)
        showControls(compose)
        compose.onNodeWithTag("muteButton").performClick()
        // Cancelled again after each click so the controls stay up for the check.
        viewModel.hideJob?.cancel()
        compose.onNodeWithContentDescription("sound_off").assertExists()
        assertEquals(0f, shadowOf(viewModel.adPlayer.player).leftVolume)
        compose.onNodeWithTag("muteButton").performClick()
        viewModel.hideJob?.cancel()
        compose.onNodeWithContentDescription("sound").assertExists()
        assertEquals(1f, shadowOf(viewModel.adPlayer.player).leftVolume)
    }

    @Test fun skipIsHiddenBeforeTheDelayAndAbsentWhenDisabled() {
        // A 2 s skip delay with a still video; progress(1f) supplies the only progress the view
        // model sees.
        launch(""""playback_skip_enabled":true,"playback_skip_delay":2""", stillVideo)
        progress(1f)
        showControls(compose)
        compose.onNodeWithTag("skipButton").assertDoesNotExist()
        // The skip button must appear once skippable turns true after the delay.
        waitFor("skippable") { viewModel.skippable.value }
        compose.onNodeWithTag("skipButton").assertExists()
        scenarios.removeLast().close()

        // A delay of 0 must make the ad skippable without waiting.
        launch(""""playback_skip_enabled":true,"playback_skip_delay":0""", stillVideo)
        progress(1f)
        waitFor("skippable at once") { viewModel.skippable.value }
        scenarios.removeLast().close()

        // With skip disabled no skip button is shown, even with the controls up.
        launch(""""playback_skip_enabled":false""", stillVideo)
        progress(1f)
        assertNull(viewModel.pendingPlayback)
        showControls(compose)
        compose.onNodeWithTag("muteButton").assertExists()
        compose.onNodeWithTag("skipButton").assertDoesNotExist()
    }

    @Test fun skipStopsTheVideoStoresSkipAndShowFinishSkippedAndNoVideoEndAfter() {
        // A 20 s video that can be skipped after 1 s, with detailed finish reasons turned on.
        launch(""""playback_skip_enabled":true,"playback_skip_delay":1,"is_event_detailed_reason_enabled":true""",
            ShadowMediaPlayer.MediaInfo(20000, 0))
        play(1000)
        waitFor("skippable") { viewModel.skippable.value }
        showControls(compose)
        compose.onNodeWithTag("skipButton").performClick()
        // Skipping asks for confirmation in an AlertDialog; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("skipped") { viewModel.skipped }
        compose.waitForIdle()
        assertFalse(viewModel.adPlayer.player.isPlaying)
        // Progress and a finish reported after the skip must not store VIDEO_END.
        progress(10f)
        viewModel.onFinish()
        waitFor("skip") { rows()[AdEvent.SKIP] == 1 && analytics("show_finish").size == 1 }
        assertEquals(null, rows()[AdEvent.VIDEO_END])
        // The reason field is checked with is_event_detailed_reason_enabled set in the meta above.
        assertEquals("skipped", ComponentLocator.gson.fromJson(analytics("show_finish")[0].payload, Map::class.java)["reason"])
    }

    @Test fun aMediaErrorClosesTheScreen() {
        // An error scheduled 500 ms into a 4 s video; playing 1000 ms reaches it.
        val scenario = launch(mediaInfo = ShadowMediaPlayer.MediaInfo(4000, 0).apply { scheduleErrorAtOffset(500, 1, 0) })
        play(1000)
        assertEquals(ShowError.Type.MEDIA_PLAYER_ERROR, viewModel.errors.value?.type)
        scenario.onActivity { assertTrue(it.isFinishing) }
        // An error closes the screen without marking the ad finished.
        assertFalse(viewModel.finished.value)
    }
}

/*
 * Runs the whole host flow once and prints what happened instead of asserting it. Data goes from
 * StubAdServer through sdk.initialize and RewardAdController.prepare into a prepared AdInstance;
 * show then asks a plain ComponentActivity to start AdActivity. Robolectric only records that
 * intent, so the example launches the screen from it itself. After the main looper plays 6.5 s of
 * the 6 s video, it prints the stored tracking rows, the unsent analytics events, the requests the
 * collector received and the set of used ad ids.
 */
package io.tormera.sdk

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The host game's part, under Robolectric: it creates the SDK, prepares and shows a rewarded ad
 * from a plain Activity, lets it play to the end and prints what the SDK stored and sent.
 * Run it with `mvn -q test -Dtest=HostExample`; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
internal class HostExample {
    @Test fun playARewardedAd() {
        val collector = collector().apply {
            // Answers every request with a default MockResponse, so any number of uploads is
            // accepted without enqueuing responses in advance.
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse()
            }
        }
        val adServer = StubAdServer()
        val sdk = SdkContext(app, "host-example-key", StubAppStore(), adServer)
        sdk.showPlaybackListener = ShowPlaybackListener { println("host: playback event $it") }
        runBlocking { sdk.initialize() }

        val rewarded = RewardAdController(sdk, AdLogger(HostExample::class))
        rewarded.prepare()
        waitFor("a prepared ad") { rewarded.isReady() }
        val ad = rewarded.readyToShowAd!!
        println("host: prepared ${ad.advertising.id} (${ad.advertising.title})")
        // The video's length, for the device stand-in that plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rewarded.adPreparer.videoPath(ad)), ShadowMediaPlayer.MediaInfo(6000, 0))

        val game = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        rewarded.show(game, AdContext.AUTO)
        // The started intent is only recorded, so the ad screen is launched from it here.
        val screen = ActivityScenario.launch<AdActivity>(shadowOf(game).nextStartedActivity)
        // Advances the main looper, and with it the player, past the end of the 6000 ms video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500))
        waitFor("the end of the ad") { runBlocking { sdk.services.event.loadEvents() }.any { it.event == AdEvent.VIDEO_END } }
        screen.onActivity { it.finish() }
        screen.close()
        // Leaves a second of real time for the work that follows the screen's close before the
        // results are printed.
        Thread.sleep(1000)

        println("\nStored tracking rows:")
        runBlocking { sdk.services.event.loadEvents() }.forEach { println("  ${it.date} ${it.event} ${it.url}") }
        println("\nStored analytics events (not yet sent):")
        runBlocking { sdk.services.analytics.loadEvents() }.forEach { println("  ${it.timestamp} ${it.eventType} ${it.payload}") }
        println("\nReached the collector:")
        // takeRequest is called once per recorded request, so it never waits on a request that did
        // not come.
        repeat(collector.requestCount) {
            val request = collector.takeRequest()
            val events = ComponentLocator.gson.fromJson(request.body.readUtf8(), List::class.java)
            println("  ${request.method} ${request.path}: " + events.joinToString { (it as Map<*, *>)["event_type"].toString() })
        }
        println("\nUsed ads: ${sdk.storage.getUsage(UsageType.FULLSCREEN).ids}")
        collector.shutdown()
        adServer.stop()
    }
}

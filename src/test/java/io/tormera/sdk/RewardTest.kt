/*
 * Tests RewardAdController against StubAdServer, whose manifest lists ad-001 and ad-002.
 * initialize saves that manifest and counts the attempt, prepare takes the first unused ad and
 * downloads its media, and show starts AdActivity from a host activity built by Robolectric.
 * prepared() waits until the controller is ready and returns the ad it holds. Used ad ids go into
 * the FULLSCREEN usage set, which decides which ad the next prepare takes and whether any ad is
 * left.
 */
package io.tormera.sdk

import androidx.activity.ComponentActivity
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
internal class RewardTest {
    private val adServer = StubAdServer()
    private val io = TestIo()
    private val sdk = SdkContext(app, "test-key", StubAppStore(), adServer, io.dispatcher)
    private val controller = RewardAdController(sdk, AdLogger(RewardTest::class))
    /**
     * A host activity created and resumed through setup, so it can start the ad screen.
     */
    private val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Drains queued IO work before stopping the ad server.
     */
    @After fun stop() {
        io.drain()
        adServer.stop()
    }

    private fun initialize() = runBlocking { sdk.initialize() }

    private fun prepared(): AdInstance {
        controller.prepare()
        waitFor("ready") { controller.isReady() }
        return controller.readyToShowAd!!
    }

    @Test fun initializeSavesTheServersManifestAndCountsTheAttempt() {
        initialize()
        assertEquals(listOf("ad-001", "ad-002"), sdk.storage.getManifest()!!.data.ads!!.map { it.id })
        assertEquals(1, sdk.storage.usageStat!!.initializeAttempts)
        assertTrue(sdk.authenticator.getResult()!!.isAuthenticated())
    }

    @Test fun prepareThenShowStartsTheAdScreenForTheFirstUnusedAdAndStoresTheClick() {
        initialize()
        val ad = prepared()
        assertEquals("ad-001", ad.advertising.id)
        controller.show(host, AdContext.AUTO)
        assertEquals(AdActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        assertSame(ad, sdk.showingAd)
        assertTrue(controller.isShowing)
        // Showing is expected to store a REWARD_CLICK row and no other event.
        waitFor("click") { runBlocking { sdk.services.event.loadEvents() }.map { it.event } == listOf(AdEvent.REWARD_CLICK) }
        assertEquals(1, sdk.storage.usageStat!!.rewardedShowAttempts)
    }

    @Test fun aSecondPrepareWhileOneIsHeldBuildsNothingAndDiscardReleasesIt() {
        initialize()
        val ad = prepared()
        // Counts media downloads so far, to prove the second prepare adds none.
        val downloads = adServer.mediaRequests.get()
        controller.prepare()
        // Gives the second prepare real time to act before checking that it changed nothing.
        Thread.sleep(300)
        assertSame(ad, controller.readyToShowAd)
        assertEquals(downloads, adServer.mediaRequests.get())

        val video = File(controller.adPreparer.videoPath(ad))
        assertTrue(video.exists())
        // discard drops the held ad, deletes its video and clears the prepared flag for
        // rewarded_main.
        controller.prepare(discard = true)
        waitFor("discarded") { controller.readyToShowAd == null && !sdk.adStorage().isPrepared("rewarded_main") }
        assertFalse(video.exists())
    }

    @Test fun afterTheScreenClosesTheNextPreparePicksTheNextAd() {
        initialize()
        val path = controller.adPreparer.videoPath(prepared())
        // Readiness -1 keeps the video from playing, so the screen can be closed at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(1000, -1))
        controller.show(host, AdContext.AUTO)
        ActivityScenario.launch<AdActivity>(shadowOf(host).nextStartedActivity).apply {
            // Finishing the screen is expected to mark ad-001 used, clear isShowing and delete its
            // video.
            onActivity { it.finish() }
            close()
        }
        assertEquals(setOf("ad-001"), sdk.storage.getUsage(UsageType.FULLSCREEN).ids)
        assertFalse(controller.isShowing)
        assertFalse(File(path).exists())
        assertEquals("ad-002", prepared().advertising.id)
    }

    @Test fun withNoUnusedAdLeftShowDisplaysNothing() {
        initialize()
        // With both of the manifest's ads already used, prepare has nothing to take.
        sdk.storage.saveUsage(UsageType.FULLSCREEN, Usage(mutableSetOf("ad-001", "ad-002")))
        controller.prepare()
        Thread.sleep(300)
        assertNull(controller.readyToShowAd)
        controller.show(host, AdContext.AUTO)
        assertNull(shadowOf(host).nextStartedActivity)
        assertFalse(controller.isShowing)
    }
}

/*
 * Tests the SDK's storage of ad tracking events and analytics events, the uploader that posts
 * analytics to a MockWebServer, the image loader and the ad supply. Each test builds an SdkContext
 * on the TestIo dispatcher, whose queued work tearDown drains before the server shuts down. Most
 * storage work runs asynchronously, so tests poll with waitFor or sleep instead of asserting right
 * after a call. cacheManifest sets the tracker's interval_minutes and max_events, which decide
 * when an upload runs, and posted turns a recorded request body back into the ids it carried.
 */
package io.tormera.sdk

import android.graphics.Bitmap
import androidx.room.Room
import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent
import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent
import java.io.ByteArrayOutputStream
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    private val io = TestIo()
    private val sdk = SdkContext(app, "test-key", StubAppStore(), StubAdServer(), io.dispatcher)
    /**
     * Two videoStart URLs, so a single VIDEO_START save is expected to produce two rows.
     */
    private val urls = AdInfo.TrackingUrls(videoStart = listOf("https://t.example/s1", "https://t.example/s2"))
    private val ad = AdInstance(AdFormat.REWARDED, "unit1", adInfo(urls = urls))
    private val server = collector()

    /**
     * Drains the queued IO work before the server shuts down, so work left over from this test
     * runs while the server is still up.
     */
    @After fun tearDown() {
        io.drain()
        server.shutdown()
    }

    private fun adRows() = runBlocking { sdk.services.event.loadEvents() }
    private fun analyticsRows() = runBlocking { sdk.services.analytics.loadEvents() }
    /**
     * tracker is raw JSON for the config's tracker field and ads the raw ads array; passing "null"
     * caches no tracker settings.
     */
    private fun cacheManifest(tracker: String, ads: String = "[]") = sdk.storage.saveManifest(ComponentLocator.gson.fromJson(
        """{"meta":{},"config":{"ads":[],"cache":[],"tracker":$tracker},"ads":$ads}""", ManifestDTO::class.java))
    private fun posted(request: RecordedRequest) =
        ComponentLocator.gson.fromJson(request.body.readUtf8(), List::class.java).map { (it as Map<*, *>)["id"] }
    /**
     * Builds a show_attempt event timestamped minutesAgo minutes back; the tests use 31 for events
     * old enough to be sent and 0 for ones that are not.
     */
    private fun stored(id: String, minutesAgo: Long = 0) =
        StoredEvent(id, "show_attempt", DateFormatter.format(Date(System.currentTimeMillis() - minutesAgo * 60_000)), "{}", "s", "c")

    @Test fun adEventsAreStoredPerTrackingUrlLoadedObservedAndDeleted() {
        var changes = 0
        val observer = sdk.services.event.observeChanges { changes++ }
        sdk.services.event.saveAdEvent(AdEvent.VIDEO_START, ad)
        // urls has no midpoint entry, so this save adds no rows and the test expects only
        // VIDEO_START's two.
        sdk.services.event.saveAdEvent(AdEvent.VIDEO_MIDPOINT, ad)
        waitFor("rows") { adRows().size == 2 && changes > 0 }
        val rows = adRows()
        assertEquals(listOf("https://t.example/s1", "https://t.example/s2"), rows.map { it.url }.sorted())
        // Both rows come from one save, so they must share one session id and carry the ad's id.
        assertTrue(rows.all { it.event == AdEvent.VIDEO_START && it.adId == "ad1" && it.sessionId == rows[0].sessionId })
        assertTrue(rows[0].date.matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\dZ""")))
        assertTrue(rows[0].payload, rows[0].payload.contains("\"tracker_type\":\"video_start\""))
        sdk.services.event.deleteEvents(listOf(rows[0].id))
        waitFor("delete") { adRows().map { it.id } == listOf(rows[1].id) }
        // Calling the observer's action is expected to stop further change callbacks; the count
        // check after deleteAllEvents confirms it.
        observer.action()
        val seen = changes
        sdk.services.event.deleteAllEvents()
        waitFor("delete all") { adRows().isEmpty() }
        // Gives any late callback time to arrive before the count is compared.
        Thread.sleep(200)
        assertEquals(seen, changes)
    }

    @Test fun anUnknownStoredEventTypeIsSkippedOnLoad() {
        runBlocking {
            // Rows written straight through the DAO by event name: the one named bogus must be
            // dropped on load, while skip maps to AdEvent.SKIP.
            sdk.database.advertisingEventDao().insert(StorableAdvertisingEvent("x", "ad1", 1L, "bogus", "u", "{}", "s", "c"),
                StorableAdvertisingEvent("y", "ad1", 2L, "skip", "u", "{}", "s", "c"))
        }
        assertEquals(listOf(AdEvent.SKIP), adRows().map { it.event })
    }

    @Test fun attemptCountersIncrementPerFormatAndSurviveANewRepository() {
        sdk.services.analytics.recordShowAttempt(AdFormat.REWARDED)
        sdk.services.analytics.recordShowAttempt(AdFormat.REWARDED)
        sdk.services.analytics.recordShowAttempt(AdFormat.INTERSTITIAL)
        sdk.services.analytics.recordInitializeAttempt()
        // A hide attempt for REWARDED is expected to throw and to store nothing, which keeps the
        // row count at five.
        assertTrue(runCatching { sdk.services.analytics.recordHideAttempt(AdFormat.REWARDED) }.isFailure)
        // A second SdkContext reads the same stored counters, so its initialize attempt raises
        // initializeAttempts to 2.
        SdkContext(app, "test-key", StubAppStore(), StubAdServer(), io.dispatcher).services.analytics.recordInitializeAttempt()
        assertEquals(AttemptCounters(rewardedShowAttempts = 2, interstitialShowAttempts = 1, initializeAttempts = 2), sdk.storage.usageStat)
        waitFor("events") { analyticsRows().size == 5 }
        val counts = analyticsRows().map { it.eventType + ComponentLocator.gson.fromJson(it.payload, Map::class.java)["count"] }
        // Each event carries its counter's value after the increment: the two initializes give 1
        // and 2, the two rewarded shows 1 and 2, and the interstitial 1.
        assertEquals(listOf("initialize_attempt1", "initialize_attempt2", "show_attempt1", "show_attempt1", "show_attempt2"), counts.sorted())
        assertTrue(analyticsRows()[0].payload.contains("\"app_version\":\"2.41\""))
    }

    /**
     * With max_events 3, two rows post nothing and the third triggers one post of three rows; the
     * 300 ms header delay keeps that post in flight while a fourth event is recorded.
     */
    @Test fun uploadRunsWhenMaxEventsIsReachedPostsEachEventOnceAndDeletesTheSentRows() {
        cacheManifest("""{"interval_minutes":30,"max_events":3}""")
        repeat(2) { server.enqueue(MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS)) }
        repeat(2) { sdk.services.analytics.recordCreateAttempt() }
        waitFor("two rows") { analyticsRows().size == 2 }
        Thread.sleep(300)
        assertEquals(0, server.requestCount)
        sdk.services.analytics.recordCreateAttempt()
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        // Recorded while the post is in flight: its pass waits for the first and must not post the sent rows again.
        sdk.services.analytics.recordCreateAttempt()
        assertEquals("/api/v1/analytics/", request.path)
        assertEquals("test-key", request.getHeader("apiKey"))
        val sent = posted(request)
        assertEquals(3, sent.size)
        waitFor("sent rows deleted") { analyticsRows().none { it.id in sent } }
        Thread.sleep(500)
        // Adds the ids from any later requests; no id may appear in more than one post.
        val ids = sent + (2..server.requestCount).flatMap { posted(server.takeRequest()) }
        assertEquals(ids.distinct(), ids)
    }

    @Test fun eventsLeftFromAnEarlierRunArePostedWhenTheSdkStarts() {
        cacheManifest("""{"interval_minutes":30,"max_events":20}""")
        server.enqueue(MockResponse())
        // Opens the SDK's event database file directly, as an earlier run would have left it, and
        // stores rows 31 minutes old, past the 30-minute interval cached above.
        val earlierRun = Room.databaseBuilder(app, EventsDatabase::class.java, "tormera_events.db").build()
        val old = System.currentTimeMillis() - 31 * 60_000
        runBlocking { earlierRun.analyticEventDao().insert(*Array(2) { StorableAnalyticEvent("old$it", "s", "c", old, "show_attempt", "{}") }) }
        earlierRun.close()
        // Only building the context is needed for the old rows to be posted; nothing new is
        // recorded.
        val next = SdkContext(app, "test-key", StubAppStore(), StubAdServer(), io.dispatcher)
        assertEquals(listOf("old0", "old1"), posted(server.takeRequest(10, TimeUnit.SECONDS)!!))
        waitFor("rows deleted") { runBlocking { next.services.analytics.loadEvents() }.isEmpty() }
    }

    @Test fun uploadIsDueAfterTheIntervalIsChunkedAndAFailedPostKeepsTheRows() = runBlocking {
        // A fresh event is not due yet, so nothing is posted.
        sdk.uploader.sendEvents(listOf(stored("recent")))
        assertEquals(0, server.requestCount)
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        sdk.uploader.sendEvents((1..250).map { stored("e$it", minutesAgo = 31) })
        // Counting "id" keys in each body: 250 due events go out as one post of 200 and one of 50.
        assertEquals(setOf(200, 50), (1..2).map { server.takeRequest().body.readUtf8().split("\"id\"").size - 1 }.toSet())
        sdk.services.analytics.recordCreateAttempt()
        waitFor("row") { analyticsRows().size == 1 }
        server.enqueue(MockResponse().setResponseCode(500))
        // The row is re-timed 31 minutes back so it is due; the 500 response must leave it stored.
        sdk.uploader.sendEvents(analyticsRows().map { it.copy(timestamp = stored("", 31).timestamp) })
        Thread.sleep(300)
        assertEquals(1, analyticsRows().size)
    }

    @Test fun imagesAreDownloadedOnceThenServedFromTheCacheAndFailuresComeBackAsResults() = runBlocking {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))
        server.enqueue(MockResponse().setResponseCode(404))
        val url = "https://api.prod.sdk.example/icon.png"
        assertTrue(sdk.imageLoader.loadImage(url).result.isFailure)
        assertEquals(4, sdk.imageLoader.loadImageSuspend(url).result.getOrThrow().width)
        assertTrue(sdk.imageLoader.loadImageSuspend(url).result.isSuccess)
        // Only one request reaches the server across these three loads, so the last successful
        // load is answered from the cache.
        assertEquals(1, server.requestCount)
        assertTrue(sdk.imageLoader.loadImageSuspend("https://api.prod.sdk.example/missing.png").result.isFailure)
    }

    @Test fun adSupplyMarksUsedAdsAndDestroyClearsThePreparedFlags() {
        // No tracker settings and two ads; the stored usage marks a1 as used, so only a1 reads as
        // consumed.
        cacheManifest("null", """[{"id":"a1"},{"id":"a2"}]""")
        sdk.storage.saveUsage(UsageType.FULLSCREEN, Usage(mutableSetOf("a1")))
        assertEquals(listOf("a1" to true, "a2" to false), sdk.services.advertising.items.map { it.info.id to it.consumed })
        sdk.adStorage().setPrepared("unit1", true)
        sdk.services.destroy()
        assertFalse(sdk.adStorage().isPrepared("unit1"))
        // An id that is not in the manifest yields no item.
        assertNull(sdk.services.advertising.items.firstOrNull { it.info.id == "a3" })
    }
}

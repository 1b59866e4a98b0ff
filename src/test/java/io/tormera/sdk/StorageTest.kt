/*
 * Tests SharedPrefsStorage and small helpers next to it. storage writes JSON into a plain
 * SharedPreferences file named test, and MetaConfig reads meta values through a MetaCache over
 * that same storage, so a manifest a test saves changes what MetaConfig returns from then on. Also
 * covered are migration of legacy keys, malformed values read as null, CountdownTimer keeping
 * elapsed time across a pause, host matching and a Compose image.
 */
package io.tormera.sdk

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @get:Rule val compose = createComposeRule()

    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("test", 0)
    private val storage = SharedPrefsStorage(prefs, AdLogger(StorageTest::class))
    private val metaConfig = MetaConfig(MetaCache(storage))

    /**
     * A manifest with only meta and an empty config, and no ads.
     */
    private fun manifest(meta: String) = ComponentLocator.gson.fromJson(
        """{"meta":{$meta},"config":{"ads":[],"cache":[]}}""", ManifestDTO::class.java)

    @Test fun manifestIsSavedWithItsTtlAndReadBack() {
        storage.saveManifest(manifest(""""ttl":60,"app_id":"app""""))
        val cached = storage.getManifest()!!
        // ttl 60 is read as seconds; the 58 to 61 window allows for the time spent between saving
        // and checking.
        val secondsLeft = (cached.endTime.time - System.currentTimeMillis()) / 1000.0
        assertTrue("$secondsLeft", secondsLeft in 58.0..61.0)
        assertEquals("app", cached.data.meta.appId)
    }

    @Test fun usageDefaultsToEmptyAndRoundTripsPerType() {
        assertTrue(storage.getUsage(UsageType.FULLSCREEN).ids.isEmpty())
        storage.saveUsage(UsageType.FULLSCREEN, Usage(mutableSetOf("ad1")))
        assertEquals(setOf("ad1"), storage.getUsage(UsageType.FULLSCREEN).ids)
        assertTrue(storage.getUsage(UsageType.BANNER).ids.isEmpty())
    }

    @Test fun bannerIdsAreAddedRemovedAndCleared() {
        storage.updateBanner("b1", true)
        storage.updateBanner("b2", true)
        storage.updateBanner("b1", false)
        // Adding b1 and b2 and then removing b1 leaves only b2.
        assertEquals(listOf("b2"), storage.readValue<BannerIds>(StorageKey.BANNER_STORAGE_KEY)!!.banners)
        storage.clearBanners()
        assertTrue(storage.readValue<BannerIds>(StorageKey.BANNER_STORAGE_KEY)!!.banners.isEmpty())
    }

    @Test fun legacyKeyIsMigratedToItsStorageKey() {
        // A value under the old name usageStat is read through its StorageKey, moved to that key
        // and the old entry removed.
        prefs.edit().putString("usageStat", """{"initialize_attempts":3}""").commit()
        assertEquals(3, storage.usageStat!!.initializeAttempts)
        assertFalse(prefs.contains("usageStat"))
        assertTrue(prefs.contains(StorageKey.USAGE_STAT_STORAGE_KEY.storageKey))
    }

    @Test fun migrationLeavesTheValuesOfOtherStorageKeysInPlace() {
        storage.saveGeneralStorage(GeneralStorage(true))
        // A legacy entry that is not JSON must not disturb the other keys, and usageStat still
        // reads as null.
        prefs.edit().putString("legacy", "not json").commit()
        assertNull(storage.usageStat)
        assertEquals(GeneralStorage(true), storage.getGeneralStorage())
    }

    @Test fun valueOfTheWrongShapeReadsAsNull() {
        // A JSON array where an object belongs reads as null, while an int under the general key
        // gives a GeneralStorage with a null field rather than null.
        prefs.edit().putString(StorageKey.USAGE_STAT_STORAGE_KEY.storageKey, "[1,2]")
            .putInt(StorageKey.GENERAL_STORAGE_KEY.storageKey, 7).commit()
        assertNull(storage.usageStat)
        assertEquals(GeneralStorage(null), storage.getGeneralStorage())
    }

    @Test fun metaConfigUsesDefaultsUntilAManifestIsCachedAndAgainOnceItExpires() {
        assertFalse(metaConfig.isPlaybackSkipRewardedEnabled)
        assertTrue(metaConfig.isPlaybackSkipInterstitialEnabled)
        assertEquals(5, metaConfig.playbackSkipRewardedDelaySeconds)
        assertEquals(20, metaConfig.bannerAdRollerTimeoutSeconds)
        storage.saveManifest(manifest(""""playback_skip_enabled":true,"playback_skip_delay":3"""))
        assertTrue(metaConfig.isPlaybackSkipRewardedEnabled)
        assertEquals(3, metaConfig.playbackSkipRewardedDelaySeconds)
        // A negative ttl caches an already expired manifest, so MetaConfig falls back to its
        // defaults.
        storage.saveManifest(manifest(""""ttl":-10,"playback_skip_enabled":true"""))
        assertFalse(metaConfig.isPlaybackSkipRewardedEnabled)
    }

    @Test fun countdownFiresAfterItsTimeAndAPauseKeepsTheElapsedPart() {
        var fired = false
        val timer = CountdownTimer(1000, Dispatchers.Default, Dispatchers.Default) { fired = true }
        timer.start()
        // Timeline: 600 ms running, 500 ms paused, then 150 and 650 ms more. Kept elapsed time
        // puts the end 400 ms after the restart, between the two checks; had the pause reset it,
        // 800 ms would not reach 1000.
        Thread.sleep(600)
        timer.pause()
        Thread.sleep(500)
        assertFalse(fired)
        timer.start()
        Thread.sleep(150)
        assertFalse(fired)
        Thread.sleep(650)
        assertTrue(fired)
    }

    @Test fun urlHostMatcherLooksAtTheHostOnly() {
        assertTrue(UrlHostMatcher.matchesHost("https://api.sdk.example/a?b=1", "sdk.example"))
        // A host named only in the query string does not match, and neither does a relative URL,
        // which has no host.
        assertFalse(UrlHostMatcher.matchesHost("https://other.example/a?u=sdk.example", "sdk.example"))
        assertFalse(UrlHostMatcher.matchesHost("/a?u=sdk.example", "sdk.example"))
    }

    @Test fun rewardImageShowsThePinnedDrawable() {
        compose.setContent {
            // A fixed 48 dp box gives the node a size to be displayed at.
            Box(Modifier.size(48.dp).testTag("reward")) { RewardImageContent(R.drawable.reward) }
        }
        compose.onNodeWithTag("reward").assertIsDisplayed()
    }
}

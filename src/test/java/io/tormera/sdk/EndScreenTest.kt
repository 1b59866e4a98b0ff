/*
 * Tests the end screen shown once a rewarded video has played out, using AdScreenFixture to launch
 * AdActivity with a 1000 ms video. playToTheEnd plays past the end, waits for the view model's
 * ended flag and then advances the Compose clock by a second so the end screen can settle. The
 * tests then check the install button, the claim-later and close paths, and the meta flag that
 * opens the app sheet on its own.
 */
package io.tormera.sdk

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
internal class EndScreenTest : AdScreenFixture() {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * meta is spliced raw into the manifest's meta object, so it must be comma-separated JSON
     * members without braces, or empty.
     */
    private fun playToTheEnd(meta: String = ""): ActivityScenario<AdActivity> =
        launch(meta, ShadowMediaPlayer.MediaInfo(1000, 0)).also {
            play(1500)
            waitFor("end") { viewModel.ended.value }
            compose.mainClock.advanceTimeBy(1000)
        }

    private fun assertClosed(scenario: ActivityScenario<AdActivity>) = scenario.onActivity { assertTrue(it.isFinishing) }

    @Test fun endScreenShowsTitleAndInstallWhichReachesTheAppStoreAndStoresTheClick() {
        playToTheEnd()
        compose.onNodeWithText("Title ad1").assertExists()
        compose.onNodeWithTag("endScreenInstallButton").assertExists().performClick()
        assertEquals(listOf("store.ad1" to "imp-ad1"), appStore.requests.map { it.appStoreId to it.impressionId })
        waitFor("click") { rows()[AdEvent.REWARD_CLICK] == 1 }
    }

    @Test fun claimLaterClosesTheScreenWithClaimLaterSet() {
        val scenario = playToTheEnd()
        compose.onNodeWithTag("claimLaterPortraitButton").performClick()
        assertTrue(viewModel.claimLater)
        assertClosed(scenario)
    }

    @Test fun withoutClaimLaterTheCloseButtonShowsAfterFourSecondsAndCloses() {
        sdk.authenticator.setResult(AuthResult(false))
        val scenario = playToTheEnd()
        compose.onNodeWithTag("claimLaterPortraitButton").assertDoesNotExist()
        // Real sleeps, not clock advances: at 3 s the close button must still be missing and by
        // about 4.5 s it must appear, which brackets the four seconds in the test name.
        Thread.sleep(3000)
        compose.onNodeWithTag("closeButton").assertDoesNotExist()
        Thread.sleep(1500)
        waitFor("close button") { runCatching { compose.onNodeWithTag("closeButton").assertExists() }.isSuccess }
        compose.onNodeWithTag("closeButton").performClick()
        assertClosed(scenario)
    }

    @Test fun theCompletionSheetOpensOnlyWhenMetaConfigEnablesIt() {
        playToTheEnd()
        Thread.sleep(1500)
        compose.waitForIdle()
        assertTrue(appStore.requests.isEmpty())
        // Closes the first screen before relaunching; removeLast also keeps it out of the
        // fixture's teardown list.
        scenarios.removeLast().close()

        playToTheEnd(""""ad_completion_automatic_appsheet_enabled":true,"ad_completion_automatic_appsheet_delay":1""")
        waitFor("completion sheet") { compose.waitForIdle(); appStore.requests.size == 1 }
        // The automatic sheet reaches the app store but, unlike the install button, stores no
        // REWARD_CLICK row.
        assertEquals(null, rows()[AdEvent.REWARD_CLICK])
    }
}

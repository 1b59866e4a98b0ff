/*
 * Tests BrowserActivity and the footer link that opens it, under Robolectric with a Compose rule
 * hosted in a ComponentActivity. Each browser test starts the activity through browse(), which
 * puts a fixed URL in EXTRA_URL. It then works inside onActivity on the activity's webView and
 * loading state, so the shadow WebView and the main looper can be driven by hand. The tests check
 * the launch intent, the loading indicator, the timing of a tap and the text shown when offline.
 */
package io.tormera.sdk

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import io.tormera.sdk.open.ads.BrowserActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Each test closes the scenario through use, which destroys the activity so no browser
     * outlives its test.
     */
    private fun browse(): ActivityScenario<BrowserActivity> =
        ActivityScenario.launch(Intent(app, BrowserActivity::class.java).putExtra(BrowserActivity.EXTRA_URL, "https://sdk.example/privacy"))

    @Test fun thePrivacyLinkStartsTheBrowserWithThePolicyUrl() {
        compose.setContent { ScreenFooter(androidx.compose.ui.Modifier) }
        compose.onNodeWithTag("privacyLink").performClick()
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started.component!!.className)
        assertEquals(app.getString(R.string.privacy_policy_link), started.getStringExtra(BrowserActivity.EXTRA_URL))
    }

    @Test fun theLoadingIndicatorHidesWhenThePageFinishes() {
        browse().use { it.onActivity {
            assertEquals("https://sdk.example/privacy", shadowOf(it.webView).lastLoadedUrl)
            compose.onNodeWithTag("browserLoading").assertExists()
            // Robolectric's WebView never finishes a page by itself, so the test calls the
            // client's onPageFinished directly; the indicator must be gone after that one call.
            shadowOf(it.webView).webViewClient.onPageFinished(it.webView, it.webView.url)
            compose.onNodeWithTag("browserLoading").assertDoesNotExist()
        } }
    }

    /**
     * Timing traced: after idle the tap has already set loading to true, at 600 ms it is still
     * true and at 750 ms it is false, so the callback lands between 600 and 750 ms.
     */
    @Test fun aSingleTapRunsOnTapThenTheCallback700MsLater() {
        browse().use { it.onActivity {
            // Starts from false so that a later true can only come from the tap.
            it.loading.value = false
            val now = SystemClock.uptimeMillis()
            it.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            it.webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(it.loading.value)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            assertTrue(it.loading.value)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
            assertFalse(it.loading.value)
        } }
    }

    @Test fun offlineShowsTheNoConnectionText() {
        // Cleared before launch, so the activity starts with no active network.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        browse().use { compose.onNodeWithText(app.getString(R.string.browser_no_connection)).assertExists() }
    }
}

/*
 * Shows a web page inside the app, using the URL under EXTRA_URL in its Intent. onCreate first
 * checks for a connected network. If there is none, it shows only a message and never creates the
 * WebView. Otherwise the WebView's client is given the loading flag. The gesture factory's
 * callbacks raise the flag on a tap and lower it if the tap left the page unchanged. Compose draws
 * the WebView with a spinner on top while the flag is set.
 */
package io.tormera.sdk.open.ads

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.tormera.sdk.GestureWebViewFactory
import io.tormera.sdk.R

/**
 * The in-app browser: shows the URL given in its Intent, with a loading indicator until the page
 * has finished; offline it says so instead of loading.
 */
class BrowserActivity : ComponentActivity() {
    /**
     * Compose state, so changes made from the WebView and gesture callbacks recompose the screen
     * and show or hide the spinner.
     */
    internal val loading = mutableStateOf(true)
    internal lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null, and null is not true, so it counts as offline.
        @Suppress("DEPRECATION")
        if (connectivity.activeNetworkInfo?.isConnected != true) {
            setContent {
                MaterialTheme {
                    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                        Text(stringResource(R.string.browser_no_connection))
                    }
                }
            }
            return
        }
        webView = WebView(this).apply {
            webViewClient = PageLoadStateClient(loading)
            // A missing extra becomes an empty string rather than null.
            loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
        }
        // A tap may follow a link: the indicator shows, and hides again when the page has not
        // changed 700 ms later.
        var urlAtTap: String? = null
        val factory = GestureWebViewFactory(this, webView, {
            // Remembers the page at tap time so the later check can tell whether the tap
            // navigated.
            urlAtTap = webView.url
            loading.value = true
        }, {
            // A changed URL leaves the spinner up.
            if (webView.url == urlAtTap) loading.value = false
        })
        setContent {
            MaterialTheme {
                Box(Modifier.fillMaxSize()) {
                    AndroidView(factory = factory, modifier = Modifier.fillMaxSize())
                    if (loading.value) {
                        CircularProgressIndicator(Modifier.align(Alignment.Center).testTag("browserLoading"))
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Callers must put the URL under exactly this key.
         */
        const val EXTRA_URL = "io.tormera.sdk.open.ads.URL"

        /** Read by PageLoadStateClient when a page finishes. */
        @JvmField
        var stable = 0
    }
}

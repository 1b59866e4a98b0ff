/*
 * Clears a Compose MutableState loading flag by setting it to false whenever the WebView reports
 * that a page has finished loading, so UI observing that state can react.
 */
package io.tormera.sdk.open.ads;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.compose.runtime.MutableState;

public final class PageLoadStateClient extends WebViewClient {
    /**
     * This client holds the caller's state object and only ever writes false to it, never true.
     */
    public final MutableState<Boolean> loadingState;

    public PageLoadStateClient(MutableState<Boolean> mutableState) {
        this.loadingState = mutableState;
    }

    @Override // android.webkit.WebViewClient
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        int stable = BrowserActivity.stable;
        // Page finished loading: clear the loading flag
        this.loadingState.setValue(Boolean.FALSE);
    }
}

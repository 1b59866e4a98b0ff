/*
 * Wraps an existing WebView so single taps are detected while normal touch handling stays in
 * place.
 */
package io.tormera.sdk

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

internal class GestureWebViewFactory(
    private val context: Context,
    private val webView: WebView,
    private val onTap: () -> Unit,
    private val onTapCallback: (WebEvent?) -> Unit
) : (Context) -> WebView {

    companion object {
        /**
         * The detector sees each event first. Returning the view's own result keeps scrolling and
         * link handling in the WebView working.
         */
        private fun onTouch(gestureDetector: GestureDetector, view: View, event: MotionEvent): Boolean {
            gestureDetector.onTouchEvent(event)
            return view.onTouchEvent(event)
        }
    }

    /**
     * The Context argument is ignored. Each call builds a new detector, replaces the touch
     * listener and returns the same WebView instance.
     */
    override fun invoke(it: Context): WebView {
        val gestureDetector = GestureDetector(context, TapGestureListener(onTap, onTapCallback))
        webView.setOnTouchListener { view, event -> onTouch(gestureDetector, view, event) }
        return webView
    }
}

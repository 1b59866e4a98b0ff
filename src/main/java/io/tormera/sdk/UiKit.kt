/*
 * Small Compose helpers for the ad screen: a fade wrapper, an icon button, tablet and orientation
 * checks, and safe-area padding. Without a FullscreenUIManager, withRectPadding applies a rect as
 * padding. With one, it widens the rect to the cut-out's safe insets and reports the result
 * through onChange, so the caller recomposes with the new rect. FullscreenUIManager reads those
 * insets from the Activity's window each time they are requested.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun FadeAnimation(
    modifier: Modifier = Modifier,
    visible: Boolean,
    animationDuration: Int = 300,
    content: @Composable () -> Unit,
) {
    // One duration drives both the fade in and the fade out.
    AnimatedVisibility(visible, modifier, fadeIn(tween(animationDuration)), fadeOut(tween(animationDuration))) {
        content()
    }
}

/**
 * A clickable icon; its drawable's name is its content description.
 */
@Composable
internal fun IconButton(modifier: Modifier, onClick: () -> Unit, @DrawableRes iconRes: Int) {
    Image(
        painter = painterResource(iconRes),
        contentDescription = LocalContext.current.resources.getResourceEntryName(iconRes),
        modifier = modifier.size(40.dp).clickable(onClick = onClick),
    )
}

/**
 * Without a manager: pads by rect, in dp. With one: widens rect to the display cut-out's safe
 * insets and hands the result to onChange when it differs.
 */
@Composable
internal fun Modifier.withRectPadding(
    rect: Rect,
    fullscreenUIManager: FullscreenUIManager? = null,
    onChange: (Rect) -> Unit = {},
): Modifier {
    if (fullscreenUIManager == null) {
        return padding(start = rect.left.dp, top = rect.top.dp, end = rect.right.dp, bottom = rect.bottom.dp)
    }
    val insets = fullscreenUIManager.safeInsets
    // Each side takes the larger value: rect (0, 10, 0, 0) with insets (0, 32, 0, 0) gives (0, 32,
    // 0, 0).
    val safe = Rect(maxOf(rect.left, insets.left), maxOf(rect.top, insets.top), maxOf(rect.right, insets.right), maxOf(rect.bottom, insets.bottom))
    // SideEffect runs after composition succeeds, not during it. Once the caller passes the
    // widened rect back, safe equals rect and nothing more is reported.
    if (safe != rect) SideEffect { onChange(safe) }
    // This branch adds no padding of its own.
    return this
}

/**
 * The smallest width does not change with rotation, so the answer is the same in both
 * orientations.
 */
@Composable
internal fun isTablet() = LocalConfiguration.current.smallestScreenWidthDp >= 600

@Composable
internal fun isLandscape() = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

/**
 * The display cut-out's safe insets of the ad screen, in dp; zero where there is none.
 */
internal class FullscreenUIManager(private val activity: Activity) {
    val safeInsets: Rect
        get() {
            // Cut-out insets exist from API 28. Earlier versions, or a view with no window insets
            // yet, give a zero Rect.
            val cutout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) activity.window.decorView.rootWindowInsets?.displayCutout else null
            val density = activity.resources.displayMetrics.density
            return cutout?.run {
                // Pixels divided by density give dp, truncated: 90 px at density 2.75 gives 32 dp.
                Rect((safeInsetLeft / density).toInt(), (safeInsetTop / density).toInt(), (safeInsetRight / density).toInt(), (safeInsetBottom / density).toInt())
            } ?: Rect()
        }
}

/*
 * Compose pieces for the ad's end screen and the store's install sheet. Text sizes go through
 * scaledSp. Both button kinds draw through ButtonFrame, which owns the shape, fill, border and
 * click handling and passes the row's contents to ButtonContent. LabelButton takes the theme
 * colours, and StyledButton takes a ButtonStyle and can fade in. ScreenFooter shows the privacy
 * notice and opens the policy in BrowserActivity. AppSheetDisplayController launches the store
 * sheet through AppSheetInvoker, and the manager's pendingLaunch flag blocks further launches
 * until the sheet's hide callback clears it.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.tormera.sdk.open.ads.BrowserActivity

/**
 * Text sizes of the ad screens ignore the user's font scale, so the layouts keep their fit.
 */
@Composable
internal fun TextUnit.scaledSp(): TextUnit = (value / LocalDensity.current.fontScale).sp

/**
 * Through scaledSp, the spacing stays at 0.25 sp whatever the font scale. For example, at scale
 * 1.25 it passes 0.2 sp, which the system scales back to 0.25.
 */
@Composable
internal fun letterSpacing(): TextUnit = 0.25.sp.scaledSp()

internal object InstallIcons {
    /** A plain placeholder: a solid downward triangle. */
    val installIcon: ImageVector = ImageVector.Builder("install", 24.dp, 24.dp, 24f, 24f)
        .path(fill = SolidColor(Color.White)) {
            // The viewport and size are both 24, so each path unit maps to one dp of the icon.
            moveTo(4f, 6f)
            lineTo(20f, 6f)
            lineTo(12f, 18f)
            close()
        }.build()
}

internal enum class ButtonStyle(val background: Color, val text: Color) {
    /**
     * The background is given as a packed ARGB value, and PRIMARY is the only style.
     */
    PRIMARY(Color(0xFF2E7D32), Color.White),
}

/**
 * Draws a button's row through ButtonContent; a disabled button is dimmed and takes no clicks.
 */
@Composable
private fun ButtonFrame(
    modifier: Modifier,
    onClick: () -> Unit,
    isEnabled: Boolean,
    background: Color,
    textColor: Color,
    label: String,
    content: @Composable (Modifier) -> Unit,
) {
    // Both values are remembered state handed to ButtonContent. The starting alpha is taken from
    // isEnabled when the frame is first composed, 1 when enabled and 0.5 when disabled.
    val scale = remember { mutableStateOf(1f) }
    val alpha = remember { mutableStateOf(if (isEnabled) 1f else 0.5f) }
    // Clipping comes before the fill, so the background follows the 8 dp rounded corners. The
    // border uses the text colour at 40 percent alpha. With enabled false, clickable ignores taps.
    Row(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(background.copy(alpha = alpha.value))
            .border(1.dp, textColor.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
            .clickable(enabled = isEnabled, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ButtonContent returns a function that is invoked with this RowScope, so its output lands
        // inside the Row above.
        ButtonContent(
            fillWidth = true, badgeCount = null, borderColor = textColor, isEnabled = isEnabled, scale = scale,
            alpha = alpha, isSelected = false, backgroundColor = background, maxLines = 1, textColor = textColor,
            fontSize = 18f, isLoading = false, content = content, iconSize = 20f, label = label,
            fontWeight = FontWeight.Bold, gravity = 1,
        )(this)
    }
}

@Composable
internal fun LabelButton(modifier: Modifier, onClick: () -> Unit, isEnabled: Boolean, text: String, icon: ImageVector?) {
    // The theme's primary colour fills the button, and onPrimary colours its border, icon and
    // text.
    val colors = MaterialTheme.colors
    ButtonFrame(modifier, onClick, isEnabled, colors.primary, colors.onPrimary, text) {
        // The icon is optional, and a null contentDescription marks it as decorative for
        // accessibility.
        icon?.let { Icon(it, contentDescription = null, tint = colors.onPrimary, modifier = Modifier.size(20.dp)) }
        Text(text, color = colors.onPrimary, fontSize = 18.sp.scaledSp(), fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

@Composable
internal fun StyledButton(
    modifier: Modifier,
    onClick: () -> Unit,
    text: String,
    style: ButtonStyle,
    secondaryText: String?,
    fadeIn: Boolean,
) {
    // With fadeIn, the button starts hidden and the effect turns it visible after the first
    // composition, so FadeAnimation runs its 400 ms fade. Without fadeIn it starts visible and
    // nothing animates.
    val shown = remember { mutableStateOf(!fadeIn) }
    LaunchedEffect(Unit) { shown.value = true }
    FadeAnimation(modifier, visible = shown.value, animationDuration = 400) {
        ButtonFrame(Modifier.padding(vertical = 4.dp), onClick, true, style.background, style.text, text) {
            Text(text, color = style.text, fontSize = 16.sp.scaledSp(), fontWeight = FontWeight.Bold, maxLines = 1)
            // The secondary text follows after two spaces, in 14 sp against the main label's 16.
            secondaryText?.let { Text("  $it", color = style.text, fontSize = 14.sp.scaledSp(), maxLines = 1) }
        }
    }
}

/**
 * The privacy notice at the foot of the end screen; its link opens the policy in the in-app browser.
 */
@Composable
internal fun ScreenFooter(modifier: Modifier) {
    // Read during composition, because the click lambda below cannot read CompositionLocals.
    val context = LocalContext.current
    val style = TextStyle(color = MaterialTheme.colors.onSecondary, fontSize = 12.sp.scaledSp(), textAlign = TextAlign.Center)
    // Filling the size and arranging to the bottom keeps the three texts at the foot, centred.
    Column(modifier.fillMaxSize().padding(16.dp), Arrangement.Bottom, Alignment.CenterHorizontally) {
        Text(stringResource(R.string.privacy_first), style = style)
        Text(
            stringResource(R.string.privacy_policy),
            style = style.copy(textDecoration = TextDecoration.Underline),
            modifier = Modifier.testTag("privacyLink").clickable {
                // The policy URL comes from a string resource and reaches BrowserActivity as
                // EXTRA_URL.
                context.startActivity(Intent(context, BrowserActivity::class.java)
                    .putExtra(BrowserActivity.EXTRA_URL, context.getString(R.string.privacy_policy_link)))
            },
        )
        Text(stringResource(R.string.privacy_last), style = style)
    }
}

/**
 * What the end screen shows, from the view model's AppInstallMeta.
 */
internal class EndScreenContent(
    val appIcon: ImageBitmap?,
    val appInfo: StoreProduct,
    val rewardClaimed: Boolean,
    val claimLaterAvailable: Boolean,
    val rewardAmount: String?,
) {
    /**
     * rewardClaimed is true exactly when unclaimedRewards is 0. For example, 2 unclaimed gives
     * false.
     */
    constructor(meta: AppInstallMeta, rewardAmount: String) : this(
        meta.iconBitmap, meta.storeProduct, meta.unclaimedRewards == 0, meta.isClaimRewardOnlineEnabled, rewardAmount,
    )
}

internal enum class AdScreenType { AD_COMPLETION_SCREEN }

internal class ProductDetails(val id: String, val title: String, val description: String?)

internal class AppSheetRequest(val appStoreId: String, val impressionId: String)

internal interface AppSheetListener {
    fun onShown()
    fun onDismissed()
    fun onSkipped()
}

/**
 * The app store's install sheet, given by the host app.
 */
internal interface AppStore {
    fun openAppSheet(request: AppSheetRequest, activity: Activity, listener: AppSheetListener)
}

/**
 * Opens the store's install sheet for the ad, one at a time; showing is true while it is up.
 */
internal class AppSheetDisplayController(private val manager: AppSheetManager, private val activity: Activity) {
    /**
     * Compose state, so readers such as EndScreen's isGetEnabled recompose when the sheet opens or
     * hides.
     */
    val showing = mutableStateOf(false)

    /**
     * While pendingLaunch is set, further calls return at once, so a double tap launches one
     * sheet. The hide callback clears both flags before onHide runs, which lets onHide open the
     * sheet again.
     */
    fun open(onHide: () -> Unit = {}) {
        if (manager.pendingLaunch) return
        manager.pendingLaunch = true
        showing.value = true
        // The invoker gets the manager's ad info, the manager and the activity, and runs the
        // lambda when the sheet goes away.
        AppSheetInvoker(manager.ad.advertising, manager, activity) {
            manager.pendingLaunch = false
            showing.value = false
            onHide()
        }.show()
    }

    /**
     * The action that opens the sheet for the product, or null when it has no store id.
     */
    fun showAppSheet(
        type: AdScreenType,
        product: ProductDetails,
        fullscreenUIManager: FullscreenUIManager,
        onGetClick: () -> Unit,
        onHide: () -> Unit,
    ): (() -> Unit)? = if (product.id.isBlank()) null else ({ open(onHide) })
}

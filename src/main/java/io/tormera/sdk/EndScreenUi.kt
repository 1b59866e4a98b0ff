/*
 * Builds the Compose end screen shown after an ad. It draws a dimmed full-screen backdrop whose
 * content fades in shortly after entry, with an app icon, a title, an install button, then either
 * a claim-later reward button or a delayed close button, and a footer. showEndScreen picks sizes
 * from the landscape and tablet flags and hands the close path to showCloseButton. showCloseButton
 * waits on a 4000 ms countdown before fading a close icon in at the top end, inset by a rect that
 * FullscreenUIManager can replace. When showCompletionScreen is set, it asks
 * AppSheetDisplayController for an app sheet and runs the result once, falling back to the hide
 * and get callbacks.
 */
package io.tormera.sdk

import android.graphics.Rect
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Shows the close icon only after the countdown has run while shouldStart is true. Setting
 * shouldStart to false pauses the countdown, and the icon stays hidden until the timer's callback
 * sets showClose.
 */
@Composable
internal fun BoxScope.showCloseButton(
    fullscreenUIManager: FullscreenUIManager,
    shouldStart: Boolean,
    onClick: () -> Unit
) {
    val isLandscape = isLandscape()
    val configuration = LocalConfiguration.current
    // Holds the orientation seen on the previous composition, so comparing it with the current one
    // detects a rotation in the composition where it happens.
    var previousOrientation by remember { mutableStateOf(configuration.orientation) }
    val currentOrientation = configuration.orientation
    val orientationChanged = previousOrientation != currentOrientation

    // Written during composition so the next composition compares against this value, which makes
    // orientationChanged true only for the single composition after a rotation.
    previousOrientation = currentOrientation

    // Default inset used for all four sides of the rect: 30 in landscape, 20 in portrait.
    val gap = if (isLandscape) 30 else 20

    // Remembered, so a rect stored by onChange below persists across recompositions until the next
    // rotation resets it.
    var rect by remember {
        mutableStateOf(Rect(gap, gap, gap, gap))
    }

    // reset the padding rect when the orientation changes
    if (orientationChanged) {
        // For example, rotating from portrait to landscape replaces any stored rect with Rect(30,
        // 30, 30, 30).
        rect = Rect(gap, gap, gap, gap)
    }

    var showClose by remember {
        mutableStateOf(false)
    }

    // Remembered so one CountdownTimer instance lives across recompositions. Its callback sets
    // showClose after 4000 ms, which fades the icon in and is never reset here.
    val timer = remember {
        mutableStateOf(CountdownTimer(4000L) {
            showClose = true
        })
    }

    // Keyed on shouldStart, so the effect reruns only when the flag changes, starting or pausing
    // the same remembered timer.
    LaunchedEffect(shouldStart) {
        if (shouldStart) {
            timer.value.start()
        } else {
            timer.value.pause()
        }
    }
    // Leaving composition stops the countdown, whose coroutine runs in the timer's own scope.
    DisposableEffect(Unit) {
        onDispose { timer.value.pause() }
    }

    // The icon sits at the top end of the box. The first withRectPadding applies the current rect,
    // and the second also receives fullscreenUIManager and an onChange callback that stores any
    // rect it reports, triggering recomposition.
    FadeAnimation(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .withRectPadding(rect = rect)
            .withRectPadding(
                rect = rect,
                fullscreenUIManager = fullscreenUIManager,
                onChange = {
                    rect = it
                }
            ),
        visible = showClose,
        animationDuration = 500
    ) {
        IconButton(
            modifier = Modifier.testTag("closeButton"),
            onClick = onClick,
            iconRes = R.drawable.close,
        )
    }
}

/**
 * Renders the end screen and passes every callback through to buttons or the app sheet. Its only
 * own state is the fade-in flag.
 */
@Composable
internal fun showEndScreen(
    fullscreenUIManager: FullscreenUIManager,
    content: EndScreenContent,
    appSheetDisplayController: AppSheetDisplayController,
    closeAfterClaim: Boolean,
    isGetEnabled: Boolean,
    hasCompleted: Boolean,
    onClose: () -> Unit,
    onClaimLaterClick: () -> Unit,
    onGetClick: () -> Unit,
    showCompletionScreen: Boolean,
    onAppSheetHide: () -> Unit
) {
    // The backdrop uses the theme background at 75% alpha, so what lies beneath stays dimly
    // visible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.background.copy(alpha = 0.75f))
    ) {
        val isLandscape = isLandscape()
        val isTablet = isTablet()

        var showButton by remember { mutableStateOf(false) }

        // Keyed on Unit, so it runs once per entry into composition: after 100 ms showButton flips
        // and the whole content fades in over 600 ms.
        LaunchedEffect(Unit) {
            delay(100)
            showButton = true
        }

        FadeAnimation(
            visible = showButton,
            animationDuration = 600
        ) {
            Box {
                Column(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Landscape is tested before tablet, so a landscape tablet gets landscape
                    // sizes. Landscape yields 180 and 60, a portrait tablet 100 and 16, and a
                    // portrait phone 110 and 40.
                    val imageSize = when {
                        isLandscape -> 180
                        isTablet -> 100
                        else -> 110
                    }
                    val topMargin = when {
                        isLandscape -> 60
                        isTablet -> 16
                        else -> 40
                    }

                    // Takes the remaining height through weight(1f), leaving room below for the
                    // tablet claim-later button, and centres icon, title and install button
                    // vertically with topMargin between them.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(if (isLandscape) 40.dp else 30.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(topMargin.dp, Alignment.CenterVertically)
                    ) {
                        // With a null appIcon the image is skipped, leaving only the title and
                        // button in the column.
                        content.appIcon?.let {
                            Image(
                                bitmap = it,
                                contentDescription = "End Screen App Icon",
                                modifier = Modifier
                                    .size(imageSize.dp)
                                    .clip(RoundedCornerShape(6.dp))
                            )
                        }

                        // The font size follows the same landscape-first order as the image, 45,
                        // 25 or 26 sp, before scaledSp adjusts it.
                        Text(
                            text = content.appInfo.title,
                            color = MaterialTheme.colors.onSecondary,
                            fontSize = when {
                                isLandscape -> 45
                                isTablet -> 25
                                else -> 26
                            }.sp.scaledSp(),
                            fontWeight = FontWeight.Bold,
                            letterSpacing = letterSpacing(),
                            textAlign = TextAlign.Center,
                            lineHeight = (if (isLandscape) 50 else 32).sp.scaledSp()
                        )

                        // The enabled state comes from closeAfterClaim, and the install icon
                        // appears only when hasCompleted is true.
                        LabelButton(
                            modifier = Modifier
                                .height(if (isLandscape) 70.dp else 55.dp)
                                .testTag("endScreenInstallButton"),
                            onClick = onGetClick,
                            isEnabled = closeAfterClaim,
                            text = stringResource(id = R.string.install),
                            icon = if (hasCompleted) InstallIcons.installIcon else null
                        )
                    }

                    // Only tablets in portrait put the claim-later button inside the column, below
                    // the weighted content. The check further down tests the same condition, so the
                    // button is never drawn twice.
                    if (!content.rewardClaimed && content.claimLaterAvailable && !isLandscape && isTablet) {
                        StyledButton(
                            modifier = Modifier
                                .testTag("claimLaterLandscapeButton")
                                .align(Alignment.CenterHorizontally)
                                .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 20.dp)
                                .width(340.dp),
                            onClick = onClaimLaterClick,
                            text = stringResource(id = R.string.claim_reward_online),
                            style = ButtonStyle.PRIMARY,
                            secondaryText = content.rewardAmount,
                            fadeIn = true
                        )
                    }
                }

                // The close button is offered only when there is no claim-later option, because
                // the reward is already claimed or claim later is unavailable.
                if (!content.rewardClaimed && content.claimLaterAvailable) {
                    if (!isLandscape && isTablet) {
                        // the claim later button is already shown inside the column

                    } else {
                        // Portrait phones and every landscape layout pin the button to the bottom
                        // centre. Landscape caps it at 390 dp wide, while portrait fills the
                        // width.
                        val claimModifier = Modifier
                            .testTag("claimLaterPortraitButton")
                            .align(Alignment.BottomCenter)
                            .padding(30.dp)
                        StyledButton(
                            modifier = if (isLandscape) claimModifier.width(390.dp) else claimModifier.fillMaxWidth(),
                            onClick = onClaimLaterClick,
                            text = stringResource(id = R.string.claim_reward_online),
                            style = ButtonStyle.PRIMARY,
                            secondaryText = content.rewardAmount,
                            fadeIn = true
                        )
                    }
                } else {
                    // The countdown runs only while the get action is disabled and the completion
                    // screen is not showing. Otherwise it stays paused, though an icon that
                    // already appeared stays visible.
                    showCloseButton(
                        fullscreenUIManager = fullscreenUIManager,
                        shouldStart = !isGetEnabled && !showCompletionScreen,
                        onClick = onClose
                    )
                }

                // Tablets move the footer 100 dp down from its default top-start placement, while
                // other devices shift it 50 dp upward.
                val footerOffset = if (isTablet()) {
                    100.dp
                } else {
                    (-50).dp
                }

                ScreenFooter(modifier = Modifier.offset(y = footerOffset))

                if (showCompletionScreen) {
                    // Called on every recomposition while the completion screen shows, using the
                    // app's id, title and description. Its nullable function result is only
                    // invoked inside the effect below.
                    val showAppSheet = appSheetDisplayController.showAppSheet(
                        AdScreenType.AD_COMPLETION_SCREEN,
                        ProductDetails(
                            content.appInfo.id,
                            content.appInfo.title,
                            content.appInfo.description
                        ),
                        fullscreenUIManager,
                        onGetClick,
                        { onAppSheetHide() }
                    )

                    // Runs once each time the completion screen shows, not on every
                    // recomposition. The run block executes whenever the invoke expression is
                    // null, which includes showAppSheet returning null. In that case the hide
                    // callback fires directly, followed by onGetClick when closeAfterClaim is set.
                    LaunchedEffect(Unit) {
                        showAppSheet?.invoke()
                            ?: run {
                                onAppSheetHide()
                                if (closeAfterClaim) {
                                    onGetClick()
                                }
                            }
                    }
                }
            }
        }
    }
}

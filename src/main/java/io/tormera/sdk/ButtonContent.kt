/*
 * Draws a button's inner content as a Compose layout. The width follows two settings: fillWidth
 * decides whether the outer ConstraintLayout spans the full width, and gravity sets how the inner
 * Box is sized. The caller's content lambda is placed inside a centred, horizontally padded Row,
 * so that lambda alone decides what the button shows.
 */
package io.tormera.sdk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout

/**
 * Only fillWidth, gravity and content affect the layout built in invoke.
 */
internal class ButtonContent(val fillWidth: Boolean, val badgeCount: Int?, val borderColor: Color, val isEnabled: Boolean, val scale: State<Float>, val alpha: State<Float>, val isSelected: Boolean, val backgroundColor: Color, val maxLines: Int, val textColor: Color, val fontSize: Float, val isLoading: Boolean, val content: @Composable (Modifier) -> Unit, val iconSize: Float, val label: String?, val fontWeight: FontWeight?, val gravity: Int) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // Starting from an empty Modifier means fillWidth false leaves the layout wrapping its
        // content.
        val elementModifier = Modifier
            .then(
                if (fillWidth) {
                    Modifier
                        .fillMaxWidth()
                } else {
                    Modifier
                }
            )
        ConstraintLayout(
            elementModifier, content = {
                Box(
                    modifier = if (gravity == 0) Modifier.width(IntrinsicSize.Min) else if (gravity == 1) {
                        Modifier.fillMaxWidth()
                    } else Modifier
                ) {
                    // The Row centres children on both axes and adds 12 dp on the left and right,
                    // so the label never touches the edges.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                        modifier = Modifier.padding(horizontal = 12.dp)
                    ) {
                        // Content is handed a bare Modifier, so any sizing has to come from the
                        // lambda itself.
                        content(Modifier)
                    }
                }
            })
    }
}

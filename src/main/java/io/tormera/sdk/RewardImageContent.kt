/*
 * Composable that fills its space with a drawable resource, inset 2 dp and stretched to the bounds
 * without keeping aspect ratio; the null content description leaves it out for accessibility
 * services.
 */
package io.tormera.sdk

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun RewardImageContent(@DrawableRes imageResId: Int): Unit = Image(
    painter = painterResource(imageResId),
    contentDescription = null,
    modifier = Modifier
        .fillMaxSize()
        .padding(2.dp),
    contentScale = ContentScale.FillBounds,
)

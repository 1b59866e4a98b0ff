/*
 * Bundles everything needed to render an app-install entry: view type, online and claim flags,
 * icon, unclaimed reward count and store product.
 */
package io.tormera.sdk

import androidx.compose.ui.graphics.ImageBitmap

internal data class AppInstallMeta(
    val viewType: AppInstallViewType?,
    val isOnline: Boolean,
    val isClaimRewardOnlineEnabled: Boolean,
    val iconBitmap: ImageBitmap?,
    val unclaimedRewards: Int,
    val storeProduct: StoreProduct
)

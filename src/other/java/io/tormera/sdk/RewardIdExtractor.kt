/*
 * Maps an AdInfo2 to its rewardId, which may be any value.
 */
package io.tormera.sdk

internal object RewardIdExtractor : (AdInfo2) -> Any? {
    override fun invoke(ad: AdInfo2) = ad.rewardId
}

/*
 * Exposes typed settings read from the cached meta, and substitutes a fixed default for any field
 * when the meta or that field is missing.
 */
package io.tormera.sdk

internal class MetaConfig(
    private val metaCache: MetaCache,
) {

    /**
     * Reloads from metaCache on every access, so each setting below does its own load and reflects
     * whatever is cached at that moment.
     */
    val meta: MetaDto?
        get() = metaCache.load()

    /**
     * Defaults apply per field when absent: interstitial skip on after 5 seconds, rewarded skip
     * off, completion app sheet after 5 seconds, banner roller timeout 20 seconds.
     */
    val isAdCompletionAppSheetEnabled: Boolean
        get() = meta?.adCompletionAutomaticAppSheetEnabled ?: false
    /**
     * A meta that is present but has a null delay still falls back to 5.
     */
    val adCompletionAppSheetDelaySeconds: Int
        get() = meta?.adCompletionAutomaticAppSheetDelay ?: 5
    val bannerAdRollerTimeoutSeconds: Int
        get() = meta?.bannerAdRollerTimeoutSeconds ?: 20
    val isClaimRewardAutomaticAppSheetEnabled: Boolean
        get() = meta?.claimRewardAutomaticAppSheetEnabled ?: false
    val isClaimRewardCombineRewardsEnabled: Boolean
        get() = meta?.claimRewardCombineRewardsEnabled ?: false
    val playbackSkipInterstitialDelaySeconds: Int
        get() = meta?.playbackSkipInterstitialDelay ?: 5
    val isPlaybackSkipInterstitialEnabled: Boolean
        get() = meta?.playbackInterstitialSkipEnabled ?: true
    val playbackSkipRewardedDelaySeconds: Int
        get() = meta?.playbackSkipRewardedDelay ?: 5
    val isPlaybackSkipRewardedEnabled: Boolean
        get() = meta?.playbackSkipRewardedEnabled ?: false

}

/*
 * Maps each AdEvent to its list of tracking URLs on an AdInfo, where REWARD_CLICK reads the
 * general click list. The when is an expression with no else branch, so every AdEvent value must
 * be listed here for the code to compile.
 */
package io.tormera.sdk

internal fun AdInfo.getUrls(type: AdEvent): List<String> = when (type) {
    AdEvent.IMPRESSION -> this.trackingUrls.impression
    AdEvent.VIDEO_START -> this.trackingUrls.videoStart
    AdEvent.VIDEO_1ST_QUARTILE -> this.trackingUrls.firstQuartile
    AdEvent.VIDEO_MIDPOINT -> this.trackingUrls.midpoint
    AdEvent.VIDEO_3RD_QUARTILE -> this.trackingUrls.thirdQuartile
    AdEvent.VIDEO_END -> this.trackingUrls.videoEnd
    AdEvent.REWARD_CLICK -> this.trackingUrls.click
    AdEvent.REWARD_IMPRESSION -> this.trackingUrls.rewardImpression
    AdEvent.AD_REWARD -> this.trackingUrls.reward
    AdEvent.SKIP -> this.trackingUrls.skip
}

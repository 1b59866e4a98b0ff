package io.tormera.sdk

/**
 * Used as an expression with no else, this when must list every AdEvent, so a new event needs its
 * own branch here.
 */
internal fun AdInfo.getUrls(type: AdEvent): List<String> = when (type) {
    AdEvent.IMPRESSION -> this.trackingUrls.impression
    AdEvent.VIDEO_START -> this.trackingUrls.videoStart
    AdEvent.FIRST_QUARTILE -> this.trackingUrls.firstQuartile
    AdEvent.MIDPOINT -> this.trackingUrls.midpoint
    AdEvent.THIRD_QUARTILE -> this.trackingUrls.thirdQuartile
    AdEvent.VIDEO_END -> this.trackingUrls.videoEnd
    AdEvent.CLICK -> this.trackingUrls.click
    AdEvent.SKIP -> this.trackingUrls.skip
    AdEvent.ALREADY_INSTALLED -> this.trackingUrls.alreadyInstalled
    AdEvent.ERROR -> this.trackingUrls.error
}

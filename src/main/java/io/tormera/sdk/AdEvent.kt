/*
 * Names the ad and video-progress events; lowerName gives each constant's name in lowercase, e.g.
 * video_end.
 */
package io.tormera.sdk

internal enum class AdEvent {
    IMPRESSION,
    REWARD_CLICK,
    REWARD_IMPRESSION,
    SKIP,
    AD_REWARD,
    VIDEO_START,
    VIDEO_1ST_QUARTILE,
    VIDEO_MIDPOINT,
    VIDEO_3RD_QUARTILE,
    VIDEO_END,
    ;

    fun lowerName() = name.lowercase()
}

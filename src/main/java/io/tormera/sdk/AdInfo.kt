package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * One ad of the manifest, as Gson reads it.
 */
data class AdInfo(
    @SerializedName("id") val id: String,
    @SerializedName("video") val video: Media,
    @SerializedName("icon") val icon: Media,
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String?,
    @SerializedName("app_store_id") val appStoreId: String,
    @SerializedName("impression_id") val impressionId: String,
    @SerializedName("tracking_urls") val trackingUrls: TrackingUrls,
) {
    data class Media(@SerializedName("url") val url: String?)

    /**
     * One URL list per tracked event; a list missing from the JSON stays empty.
     */
    data class TrackingUrls(
        @SerializedName("impression") val impression: List<String> = emptyList(),
        @SerializedName("click") val click: List<String> = emptyList(),
        @SerializedName("reward_impression") val rewardImpression: List<String> = emptyList(),
        @SerializedName("reward") val reward: List<String> = emptyList(),
        @SerializedName("skip") val skip: List<String> = emptyList(),
        @SerializedName("video_start") val videoStart: List<String> = emptyList(),
        @SerializedName("first_quartile") val firstQuartile: List<String> = emptyList(),
        @SerializedName("midpoint") val midpoint: List<String> = emptyList(),
        @SerializedName("third_quartile") val thirdQuartile: List<String> = emptyList(),
        @SerializedName("video_end") val videoEnd: List<String> = emptyList(),
    )
}

interface TormeraAd {
    val objectId: String
}

/**
 * The playback milestones reported to the host; raw() is the name sent in analytics payloads.
 */
enum class PlaybackEvent {
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    ;

    fun raw(): String = name.lowercase()
}

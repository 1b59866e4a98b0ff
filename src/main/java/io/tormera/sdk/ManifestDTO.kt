/*
 * Gson model of a manifest response, holding metadata, a config with ad and cache lists and
 * optional tracker limits, and an optional ad list that can be absent.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class ManifestDTO(
    @SerializedName("meta")
    val meta: MetaDto,
    @SerializedName("config")
    val config: ConfigDTO,
    @SerializedName("ads")
    val ads: List<AdInfo>?
) {
    data class ConfigDTO(
        @SerializedName("ads")
        val ads: ConfigList<AdConfig.Ad>,
        @SerializedName("cache")
        val cache: ConfigList<CacheConfig>,
        @SerializedName("tracker")
        val tracker: TrackerLimits?
    )
}

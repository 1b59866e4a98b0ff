/*
 * Gson model of the meta payload. Each property is bound to a snake_case JSON key by
 * SerializedName, and every property except appId is nullable, so an absent setting stays null and
 * readers such as MetaConfig pick the fallback. Value semantics are written by hand: toString,
 * equals and hashCode each cover the same 27 properties. Adding a property means updating all
 * three, or equal objects could print differently or hash apart.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so on the JVM Kotlin also emits a no-argument constructor; a bare
 * MetaDto() has appId as an empty string and every other property null.
 */
class MetaDto(

    @SerializedName(value = "ttl") val ttl: Int? = null,

    @SerializedName(value = "app_id") val appId: String = "",
    @SerializedName(value = "app_store_id") val appStoreId: String? = null,
    @SerializedName(value = "title") val title: String? = null,
    @SerializedName(value = "platform") val platform: String? = null,
    @SerializedName(value = "bundle_id") val bundleId: String? = null,
    @SerializedName(value = "publisher_id") val publisherId: String? = null,
    @SerializedName(value = "publisher_name") val publisherName: String? = null,
    @SerializedName(value = "user_agent") val userAgent: String? = null,
    @SerializedName(value = "region") val region: String? = null,
    @SerializedName(value = "test_mode_enabled") val testModeEnabled: Boolean? = null,

    @SerializedName(value = "claim_reward_automatic_appsheet_delay") val claimRewardAutomaticAppSheetDelay: Int? = null,
    @SerializedName(value = "claim_reward_automatic_appsheet_enabled") val claimRewardAutomaticAppSheetEnabled: Boolean? = null,
    @SerializedName(value = "ad_completion_automatic_appsheet_enabled") val adCompletionAutomaticAppSheetEnabled: Boolean? = null,
    @SerializedName(value = "ad_completion_automatic_appsheet_delay") val adCompletionAutomaticAppSheetDelay: Int? = null,
    @SerializedName(value = "ad_completion_claim_online_cta_enabled") val adCompletionClaimOnlineCtaEnabled: Boolean? = null,
    @SerializedName(value = "claim_reward_combine_rewards_enabled") val claimRewardCombineRewardsEnabled: Boolean? = null,
    @SerializedName(value = "playback_skip_interstitial_enabled") val playbackInterstitialSkipEnabled: Boolean? = null,
    @SerializedName(value = "playback_skip_interstitial_delay") val playbackSkipInterstitialDelay: Int? = null,
    @SerializedName(value = "playback_skip_enabled") val playbackSkipRewardedEnabled: Boolean? = null,
    @SerializedName(value = "playback_skip_delay") val playbackSkipRewardedDelay: Int? = null,
    @SerializedName(value = "is_fullscreen_cta_enabled") val isFullscreenCtaEnabled: Boolean? = null,
    @SerializedName(value = "banner_ad_roller_timeout_seconds") val bannerAdRollerTimeoutSeconds: Int? = null,
    @SerializedName(value = "is_event_detailed_reason_enabled") val isEventDetailedReasonEnabled: Boolean? = null,
    @SerializedName(value = "give_offline_reward_for_app_force_close") val giveOfflineRewardForAppForceClose: Boolean? = null,
    @SerializedName(value = "external_analytics_events") val externalAnalyticsEvents: ArrayList<String>? = null,
    @SerializedName(value = "is_external_analytics_enabled") val isExternalAnalyticsEnabled: Boolean? = null,
) {

    // Lists the properties in declaration order, except ttl, which is printed last.
    override fun toString(): String {
        // Some labels differ from the property names. The prefix prints as MetaDTO, the four delay
        // properties get a Seconds suffix, and isFullscreenCtaEnabled prints as
        // isFullscreenCTAEnabled, so search logs by these labels. Null properties print as the
        // word null.
        return "MetaDTO(" +
                "appId=$appId, " +
                "appStoreId=$appStoreId, " +
                "title=$title, " +
                "platform=$platform, " +
                "bundleId=$bundleId, " +
                "publisherId=$publisherId, " +
                "publisherName=$publisherName, " +
                "userAgent=$userAgent, " +
                "region=$region, " +
                "testModeEnabled=$testModeEnabled, " +
                "claimRewardAutomaticAppSheetDelaySeconds=$claimRewardAutomaticAppSheetDelay, " +
                "claimRewardAutomaticAppSheetEnabled=$claimRewardAutomaticAppSheetEnabled, " +
                "adCompletionAutomaticAppSheetEnabled=$adCompletionAutomaticAppSheetEnabled, " +
                "adCompletionAutomaticAppSheetDelaySeconds=$adCompletionAutomaticAppSheetDelay, " +
                "adCompletionClaimOnlineCtaEnabled=$adCompletionClaimOnlineCtaEnabled, " +
                "claimRewardCombineRewardsEnabled=$claimRewardCombineRewardsEnabled, " +
                "playbackInterstitialSkipEnabled=$playbackInterstitialSkipEnabled, " +
                "playbackSkipInterstitialDelaySeconds=$playbackSkipInterstitialDelay, " +
                "playbackSkipRewardedEnabled=$playbackSkipRewardedEnabled, " +
                "playbackSkipRewardedDelaySeconds=$playbackSkipRewardedDelay, " +
                "isFullscreenCTAEnabled=$isFullscreenCtaEnabled, " +
                "bannerAdRollerTimeoutSeconds=$bannerAdRollerTimeoutSeconds, " +
                "isEventDetailedReasonEnabled=$isEventDetailedReasonEnabled, " +
                "giveOfflineRewardForAppForceClose=$giveOfflineRewardForAppForceClose, " +
                "externalAnalyticsEvents=$externalAnalyticsEvents, " +
                "isExternalAnalyticsEnabled=$isExternalAnalyticsEnabled, " +
                "ttl=$ttl" +
                ")"
    }

    // Compares all 27 properties, so two distinct instances parsed from the same payload are
    // equal.
    override fun equals(other: Any?): Boolean {
        // A same-reference check short-circuits before any property is compared.
        if (this === other) return true
        // MetaDto is final, so the is check keeps equals symmetric; null and other types return
        // false.
        if (other !is MetaDto) return false
        // Nullable Boolean, Int and String properties compare with ==, so two nulls match while
        // null against any value does not; externalAnalyticsEvents compares as lists, element by
        // element in order.
        return appId == other.appId &&
                appStoreId == other.appStoreId &&
                title == other.title &&
                platform == other.platform &&
                bundleId == other.bundleId &&
                publisherId == other.publisherId &&
                publisherName == other.publisherName &&
                userAgent == other.userAgent &&
                region == other.region &&
                testModeEnabled == other.testModeEnabled &&
                claimRewardAutomaticAppSheetDelay == other.claimRewardAutomaticAppSheetDelay &&
                claimRewardAutomaticAppSheetEnabled == other.claimRewardAutomaticAppSheetEnabled &&
                adCompletionAutomaticAppSheetEnabled == other.adCompletionAutomaticAppSheetEnabled &&
                adCompletionAutomaticAppSheetDelay == other.adCompletionAutomaticAppSheetDelay &&
                adCompletionClaimOnlineCtaEnabled == other.adCompletionClaimOnlineCtaEnabled &&
                claimRewardCombineRewardsEnabled == other.claimRewardCombineRewardsEnabled &&
                playbackInterstitialSkipEnabled == other.playbackInterstitialSkipEnabled &&
                playbackSkipInterstitialDelay == other.playbackSkipInterstitialDelay &&
                playbackSkipRewardedEnabled == other.playbackSkipRewardedEnabled &&
                playbackSkipRewardedDelay == other.playbackSkipRewardedDelay &&
                isFullscreenCtaEnabled == other.isFullscreenCtaEnabled &&
                bannerAdRollerTimeoutSeconds == other.bannerAdRollerTimeoutSeconds &&
                isEventDetailedReasonEnabled == other.isEventDetailedReasonEnabled &&
                giveOfflineRewardForAppForceClose == other.giveOfflineRewardForAppForceClose &&
                externalAnalyticsEvents == other.externalAnalyticsEvents &&
                isExternalAnalyticsEnabled == other.isExternalAnalyticsEnabled &&
                ttl == other.ttl
    }

    // Folds the properties with a multiplier of 31, covering the same set as equals, so objects
    // that are equal also hash equally.
    override fun hashCode(): Int {
        // appId is non-null, so its hash seeds the fold directly. With appId empty and every other
        // property null, each later step computes 31 * 0 + 0 and the result is 0.
        var result = appId.hashCode()
        // appStoreId is nullable but has no ?: 0 here. Kotlin's Any?.hashCode() extension returns
        // 0 for null, which gives the same result as the pattern used below.
        result = 31 * result + appStoreId.hashCode()
        // Each null property adds 0 before the next multiplication by 31. For example, if the
        // running value is 0 and title hashes to 5, the result is 5, which becomes 155 at the next
        // step when platform is null.
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (platform?.hashCode() ?: 0)
        result = 31 * result + (bundleId?.hashCode() ?: 0)
        result = 31 * result + (publisherId?.hashCode() ?: 0)
        result = 31 * result + (publisherName?.hashCode() ?: 0)
        result = 31 * result + (userAgent?.hashCode() ?: 0)
        result = 31 * result + (region?.hashCode() ?: 0)
        result = 31 * result + (testModeEnabled?.hashCode() ?: 0)
        result = 31 * result + (claimRewardAutomaticAppSheetDelay?.hashCode() ?: 0)
        result = 31 * result + (claimRewardAutomaticAppSheetEnabled?.hashCode() ?: 0)
        result = 31 * result + (adCompletionAutomaticAppSheetEnabled?.hashCode() ?: 0)
        result = 31 * result + (adCompletionAutomaticAppSheetDelay?.hashCode() ?: 0)
        result = 31 * result + (adCompletionClaimOnlineCtaEnabled?.hashCode() ?: 0)
        result = 31 * result + (claimRewardCombineRewardsEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackInterstitialSkipEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackSkipInterstitialDelay?.hashCode() ?: 0)
        result = 31 * result + (playbackSkipRewardedEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackSkipRewardedDelay?.hashCode() ?: 0)
        result = 31 * result + (isFullscreenCtaEnabled?.hashCode() ?: 0)
        result = 31 * result + (bannerAdRollerTimeoutSeconds?.hashCode() ?: 0)
        result = 31 * result + (isEventDetailedReasonEnabled?.hashCode() ?: 0)
        result = 31 * result + (giveOfflineRewardForAppForceClose?.hashCode() ?: 0)
        // ArrayList hashing depends on element order and contents, matching the list equality used
        // in equals.
        result = 31 * result + (externalAnalyticsEvents?.hashCode() ?: 0)
        result = 31 * result + (isExternalAnalyticsEnabled?.hashCode() ?: 0)
        result = 31 * result + (ttl?.hashCode() ?: 0)
        // Int arithmetic overflows silently and wraps around, so large intermediate products never
        // throw.
        return result
    }

}

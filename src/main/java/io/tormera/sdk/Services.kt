package io.tormera.sdk

internal interface AppRepository {
    val advertising: AdvertisingService
    val event: EventService
    val reward: RewardService
    val analytics: AnalyticsService
    fun destroy()
}

internal class AdItem(val info: AdInfo, val consumed: Boolean)

internal interface AdvertisingService : Disposable {
    val items: List<AdItem>
}

internal interface RewardService : Disposable

/**
 * The ad supply: the cached manifest's ads, those already in the fullscreen Usage consumed.
 */
internal class AdSupply(private val storage: StorageRepository) : AdvertisingService {
    override val items: List<AdItem>
        get() {
            val used = storage.getUsage(UsageType.FULLSCREEN).ids
            return storage.getManifest()?.data?.ads.orEmpty().map { AdItem(it, it.id in used) }
        }
}

/**
 * The per-ad-unit prepared flags, kept for the SDK's lifetime.
 */
internal class AdStorage : RewardService {
    private val prepared = mutableSetOf<String>()

    @Synchronized
    fun isPrepared(adId: String) = adId in prepared

    @Synchronized
    fun setPrepared(adId: String, isPrepared: Boolean) {
        if (isPrepared) prepared.add(adId) else prepared.remove(adId)
    }

    @Synchronized
    override fun destroy() = prepared.clear()
}

/**
 * The tracker limits of the cached manifest's config.
 */
class TrackerCache(private val storage: StorageRepository) {
    fun getLimits(): TrackerLimits? = storage.getManifest()?.data?.config?.tracker
}

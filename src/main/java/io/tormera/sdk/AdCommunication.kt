package io.tormera.sdk

/**
 * What the ad screen's view model reaches: the SDK's services and parts, and the ad it shows.
 */
internal class AdCommunication(
    val services: AppRepository,
    val ad: AdInstance,
    val consentStore: ConsentStore,
    val imageLoader: ImageProvider,
    val authenticator: Authenticator,
    val adCache: AdvertisingService,
    val impressionReporter: ImpressionReporter,
    val showPlaybackListener: ShowPlaybackListener,
)

internal class Consent(val consentGiven: Boolean)

/**
 * The consent kept in the general storage; not given until stored.
 */
internal class ConsentStore(private val storage: StorageRepository) {
    fun load() = Consent(storage.getGeneralStorage().consentGiven ?: false)
}

internal class AuthResult(private val authenticated: Boolean) {
    fun isAuthenticated() = authenticated
}

/**
 * The outcome of SdkContext's initialize step, null before it ran.
 */
internal class Authenticator {
    @Volatile
    private var result: AuthResult? = null

    fun getResult() = result

    fun setResult(result: AuthResult) {
        this.result = result
    }
}

/**
 * Stores IMPRESSION for the shown ad through the EventService.
 */
internal class ImpressionReporter(private val events: EventService, private val ad: AdInstance) {
    fun report(infos: List<AdInfo>) = infos.forEach {
        events.saveEvent(AdEvent.IMPRESSION, ad.type, it, ad.objectId, null, null)
    }
}

internal interface StoreProduct {
    val id: String
    val title: String
    val description: String?
}

/**
 * The ad's app as a store product.
 */
internal class AdInfoProvider(info: AdInfo) : StoreProduct {
    override val id = info.appStoreId
    override val title = info.title
    override val description = info.description
}

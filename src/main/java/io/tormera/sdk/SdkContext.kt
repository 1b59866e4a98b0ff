package io.tormera.sdk

import android.content.Context
import android.os.SystemClock
import androidx.room.Room
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The composition root: creates the SDK's parts once and joins them.
 */
internal class SdkContext(
    context: Context,
    private val apiKey: String,
    val appStore: AppStore,
    private val adRequestHandler: AdRequestHandler,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    val appContext: Context = context.applicationContext
    val storage = SharedPrefsStorage(appContext.getSharedPreferences("tormera_sdk", Context.MODE_PRIVATE), AdLogger(SharedPrefsStorage::class))
    val metaConfig = MetaConfig(MetaCache(storage))
    val database: EventsDatabase = Room.databaseBuilder(appContext, EventsDatabase::class.java, "tormera_events.db").build()
    private val idProvider = IdProvider(storage)
    private val enricher = PayloadEnricher(DeviceIdProvider(appContext))
    val httpClient = HttpClient()
    val imageLoader = ImageLoader(httpClient, ImageCache(), AdLogger(ImageLoader::class))
    private val adStorage = AdStorage()

    val services = ServiceLocator(AdLogger(ServiceLocator::class)).apply {
        event = AdEventRepository(appContext, database.advertisingEventDao(), idProvider, enricher, AdLogger(AdEventRepository::class), ioDispatcher)
        analytics = AnalyticEventRepository(SystemClock.elapsedRealtime(), appContext, database.analyticEventDao(), idProvider,
            PayloadFilter(metaConfig), enricher, storage, AdLogger(AnalyticEventRepository::class), ioDispatcher)
        advertising = AdSupply(storage)
        reward = adStorage
    }

    val uploader = AnalyticsUploader(apiKey, httpClient, AdProvider { services.analytics }, TrackerCache(storage),
        AdLogger(AnalyticsUploader::class), ioDispatcher)

    // The start and each change of the analytics table offer the stored events to the uploader, one
    // pass at a time, so events left from an earlier run go out once their interval has passed.
    private val uploadLock = Mutex()
    private fun offerEvents() =
        CoroutineScope(ioDispatcher).launch { uploadLock.withLock { uploader.sendEvents(services.analytics.loadEvents()) } }
    private val uploadSync = services.analytics.subscribeChanges { offerEvents() }.also { offerEvents() }

    val consentStore = ConsentStore(storage)
    val authenticator = Authenticator()

    /** Given by the host: the playback milestones of the ads it shows. */
    var showPlaybackListener = ShowPlaybackListener { }

    /** The ad that the ad screen shows. */
    @Volatile
    var showingAd: AdInstance? = null

    /** Called when the ad screen closes for good. */
    @Volatile
    var onAdClosed: (AdInstance) -> Unit = {}

    /**
     * The initialize step: records the attempt, fetches the manifest and saves it with its TTL.
     */
    suspend fun initialize() {
        services.analytics.recordInitializeAttempt()
        val response = try {
            adRequestHandler.fetch(AdRequest(apiKey, appContext.packageName))
        } catch (e: Exception) {
            authenticator.setResult(AuthResult(false))
            throw e
        }
        storage.saveManifest(response.manifest)
        authenticator.setResult(AuthResult(true))
    }

    init {
        current = this
    }

    fun adStorage(): AdStorage = adStorage

    fun communication(ad: AdInstance) = AdCommunication(services, ad, consentStore, imageLoader, authenticator,
        services.advertising, ImpressionReporter(services.event, ad), showPlaybackListener)

    companion object {
        /** The SDK's composition root, for the Activities it starts. */
        @Volatile
        var current: SdkContext? = null
            private set
    }
}

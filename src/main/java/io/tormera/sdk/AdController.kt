package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Prepares, shows and releases the ads of one ad unit, the first of the cached manifest's config.
 */
internal abstract class AdController(protected val context: SdkContext, protected val logger: Logger) {
    val dispatcher: CoroutineDispatcher = context.ioDispatcher
    val adPreparer = AdPreparer(FileAssetStorage(StoragePaths(File(context.appContext.filesDir, "tormera_assets").path), context.httpClient))

    @Volatile
    var readyToShowAd: AdInstance? = null

    @Volatile
    var isShowing = false

    val adConfig: AdConfig
        get() = AdConfig(context.storage.getManifest()?.data?.config?.ads?.firstOrNull() ?: error("No ad unit: initialize first"))

    abstract fun prepare(discard: Boolean = false)

    abstract fun show(activity: Activity, clickSource: AdContext)

    /**
     * The next ad of the cached manifest that is not yet in the fullscreen Usage.
     */
    fun createAd(): AdInstance? = context.services.advertising.items.firstOrNull { !it.consumed }
        ?.let { AdInstance(AdFormat.REWARDED, adConfig.ad.adId, it.info) }

    fun isReady(): Boolean = readyToShowAd?.let { adPreparer.isPrepared(it) } ?: false

    /**
     * Stores the click on the ready ad and counts the show attempt.
     */
    fun onClick(source: AdContext) {
        readyToShowAd?.let { context.services.event.saveAdEvent(AdEvent.REWARD_CLICK, it, adContext = source) }
        context.services.analytics.recordShowAttempt(AdFormat.REWARDED)
    }

    /**
     * Starts the ad screen for the ready ad; when it closes, the ad goes into Usage and the flags
     * reset so that the next prepare can run.
     */
    fun display(activity: Activity) {
        val ad = readyToShowAd ?: return
        context.showingAd = ad
        context.onAdClosed = { closed ->
            val usage = context.storage.getUsage(UsageType.FULLSCREEN)
            usage.ids.add(closed.advertising.id)
            context.storage.saveUsage(UsageType.FULLSCREEN, usage)
            adPreparer.release(closed)
            readyToShowAd = null
            isShowing = false
            context.adStorage().setPrepared(adConfig.ad.adId, false)
        }
        activity.startActivity(Intent(activity, AdActivity::class.java).putExtra(AdActivity.EXTRA_VIDEO_PATH, adPreparer.videoPath(ad)))
    }
}

/**
 * Keeps each ad's video in the asset storage while the ad is held.
 */
internal class AdPreparer(private val storage: AssetStorage) {
    suspend fun prepare(ad: AdInstance?) {
        ad?.advertising?.video?.url?.let { storage.download(it) }
    }

    fun videoPath(ad: AdInstance): String = storage.getPath(FileAssetStorage.fileName(ad.advertising.video.url.orEmpty()))

    fun isPrepared(ad: AdInstance) = File(videoPath(ad)).exists()

    fun release(ad: AdInstance) {
        File(videoPath(ad)).delete()
    }
}

/**
 * Files under the storage root; a download is named after its URL.
 */
internal class FileAssetStorage(private val paths: StoragePaths, private val httpClient: HttpClient) : AssetStorage {
    override fun getFile(fileName: String): File =
        File(paths.rootPath, fileName).takeIf { it.exists() } ?: throw FileNotFoundException(fileName)

    override fun getPath(fileName: String): String = File(paths.rootPath, fileName).path

    override fun getSize(path: String): Int = File(path).takeIf { it.exists() }?.length()?.toInt() ?: throw FileNotFoundException(path)

    override suspend fun save(inputStream: InputStream, fileName: String): File {
        val file = File(paths.rootPath, fileName)
        file.parentFile?.mkdirs()
        file.outputStream().use { inputStream.copyTo(it) }
        return file
    }

    override suspend fun download(url: String): File =
        save(httpClient.execute(ApiRequest(url).build()).inputStream(), fileName(url))

    companion object {
        fun fileName(url: String) = UUID.nameUUIDFromBytes(url.toByteArray()).toString() + "." + url.substringAfterLast('.', "bin")
    }
}

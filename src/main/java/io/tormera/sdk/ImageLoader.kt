/*
 * Supplies images by URL in two ways: a synchronous cache lookup, and a suspending load that falls
 * back to an HTTP download and stores the result in the cache. Neither path throws; a failure
 * comes back as a failed Result inside ImageResult.
 */
package io.tormera.sdk

internal class ImageLoader(
    private val httpClient: HttpClient,
    private val cache: ImageCache,
    private val logger: Logger,
) : ImageProvider {

    override fun loadImage(url: String): ImageResult {
        logger.debug("instantLoad - url = $url")

        return try {
            val bitmap = cache.get(url)
            ImageResult(url, Result.success(bitmap))
        } catch (exception: Exception) {
            logger.error("Image not found")
            ImageResult(url, Result.failure(exception))
        }
    }

    override suspend fun loadImageSuspend(url: String): ImageResult {
        logger.debug("load - url = $url")

        // Serve from the cache when possible, otherwise download and cache the image.
        val immediatelyAvailableImage = loadImage(url)
        // Only a failed cache read leads to a download; a hit returns without any network call.
        if (immediatelyAvailableImage.result.isSuccess) {
            return immediatelyAvailableImage
        }

        return try {
            logger.debug("download - url = $url")

            val imageData = httpClient.execute(ApiRequest(url).build())
            val bitmap = cache.store(imageData, url)
            ImageResult(url, Result.success(bitmap))
        } catch (exception: Exception) {
            // Download failures are returned without being logged, unlike cache failures.
            ImageResult(url, Result.failure(exception))
        }
    }

}

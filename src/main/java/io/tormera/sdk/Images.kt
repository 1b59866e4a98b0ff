/*
 * Defines the image loading contract and an in-memory cache of decoded bitmaps keyed by URL. store
 * decodes raw bytes and caches the result only when decoding succeeds. get throws
 * NoSuchElementException for a URL that was never stored, so a store must come before any get.
 */
package io.tormera.sdk

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

internal interface ImageProvider {
    fun loadImage(url: String): ImageResult
    suspend fun loadImageSuspend(url: String): ImageResult
}

internal class ImageResult(val url: String, val result: Result<ImageBitmap>)

/**
 * Decoded images by URL, for the SDK's lifetime.
 */
internal class ImageCache {
    private val images = ConcurrentHashMap<String, ImageBitmap>()

    fun get(url: String): ImageBitmap = images[url] ?: throw NoSuchElementException(url)

    fun store(data: ByteArray, url: String): ImageBitmap {
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: throw IOException("Cannot decode $url")
        return bitmap.asImageBitmap().also { images[url] = it }
    }
}

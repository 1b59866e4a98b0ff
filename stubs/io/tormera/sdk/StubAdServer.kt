// Stand-in for the ad server, which is outside the program. fetch answers with the manifest in
// stubs/manifest.json, its media URLs pointed at a small HTTP server on 127.0.0.1 that this
// stand-in runs, serving the placeholder files in stubs/media.
package io.tormera.sdk

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

internal class StubAdServer : AdRequestHandler {
    val mediaRequests = AtomicInteger()

    private val server by lazy {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/media/") { exchange ->
                mediaRequests.incrementAndGet()
                val file = File(STUBS, "media/" + exchange.requestURI.path.substringAfterLast('/'))
                val body = if (file.isFile) file.readBytes() else null
                exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.use { out -> out.write(it) } }
                exchange.close()
            }
            start()
        }
    }

    override suspend fun fetch(request: AdRequest): AdResponse {
        val json = File(STUBS, "manifest.json").readText()
            .replace("{{media}}", "http://127.0.0.1:${server.address.port}/media")
        return AdResponse(ComponentLocator.gson.fromJson(json, ManifestDTO::class.java))
    }

    fun stop() = server.stop(0)

    companion object {
        val STUBS = File("stubs")
    }
}

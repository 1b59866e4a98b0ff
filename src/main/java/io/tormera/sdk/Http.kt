/*
 * Turns a request description into a concrete HTTP call and runs it synchronously on the calling
 * thread. ApiRequest.build encodes the query into the URL and serialises any body to JSON bytes
 * with the shared Gson. It picks POST when there is a body and GET otherwise. HttpClient.execute
 * sends the resulting HttpRequest and returns the raw response bytes.
 */
package io.tormera.sdk

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class HttpRequest(val url: String, val method: String, val headers: Map<String, String>, val body: ByteArray?)

/**
 * A request to build: the query parameters go into the URL; a body is sent as JSON by POST.
 */
class ApiRequest(
    private val url: String,
    private val queryParams: Map<String, String> = emptyMap(),
    private val headers: Map<String, String> = emptyMap(),
    private val body: Any? = null,
) {
    fun build(): HttpRequest {
        val query = queryParams.entries.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }
        // Joins with & when the URL already has a query: "/ads?x=1" with {k="v w"} gives
        // "/ads?x=1&k=v+w"; an empty map leaves the URL unchanged.
        val fullUrl = if (query.isEmpty()) url else url + (if ('?' in url) "&" else "?") + query
        val bytes = body?.let { ComponentLocator.gson.toJson(it).toByteArray() }
        return HttpRequest(fullUrl, if (bytes == null) "GET" else "POST", headers, bytes)
    }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
}

/**
 * Sends a request over HttpURLConnection and gives the response body; a status outside 2xx throws.
 */
class HttpClient {
    fun execute(request: HttpRequest): ByteArray {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            request.headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
            request.body?.let { body ->
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            // A status outside 2xx throws before the body is read, so callers only ever receive
            // bodies of successful responses.
            if (code !in 200..299) throw IOException("HTTP $code for ${request.url}")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            // Runs on success and on a throw; the body has already been copied into memory by
            // then.
            connection.disconnect()
        }
    }
}

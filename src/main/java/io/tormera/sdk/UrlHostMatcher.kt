/*
 * Checks whether a URL's host, parsed after dropping any query, contains a substring.
 */
package io.tormera.sdk

import java.net.URI

object UrlHostMatcher {
    @JvmStatic
    fun matchesHost(url: String, hostNamePart: String): Boolean {
        // A URL that URI.create rejects throws IllegalArgumentException; one without a host gives
        // false.
        return URI
            .create(url.split("?").firstOrNull() ?: url)
            .host
            ?.contains(hostNamePart) == true
    }
}

/*
 * Parses a download URL and returns it only if it is HTTPS with a host, no user info or fragment,
 * and the default port; malformed text throws URISyntaxException.
 */
package com.teldavo.lychee.update

import java.net.URI
import java.net.URISyntaxException

object UpdateUrlPolicy {
    @Throws(URISyntaxException::class)
    fun validate(url: String, allowedHosts: Set<String>): URI {
        val uri = URI(url)
        require(
            uri.scheme.equals("https", ignoreCase = true) && uri.host != null && uri.rawUserInfo == null &&
                uri.rawFragment == null && (uri.port == -1 || uri.port == 443)
        ) { "HTTPS URL required" }
        // Both sides are lower-cased, so the host's letter case never matters.
        require(uri.host.lowercase() in allowedHosts.map { it.lowercase() }.toSet()) { "Download host is not allowed" }
        return uri
    }
}

/*
 * Turns the decoded origin string into an HttpUrl, and reports an unparsable or non-bare https
 * origin as SupportFailure 503.
 */
package com.zalnovik.app.data.support

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Restores and validates the origin used for support requests. */
internal object SupportPublicConfig {
    fun requestOrigin(): HttpUrl {
        val origin = SupportEncodedOrigin.restore().toHttpUrlOrNull() ?: throw SupportFailure(503)
        // These are the same shape checks as SupportEndpointPolicy, but there is no host list
        // here.
        if (
            origin.scheme != "https" ||
            origin.port != 443 ||
            origin.username.isNotEmpty() ||
            origin.password.isNotEmpty() ||
            origin.encodedPath != "/" ||
            origin.query != null ||
            origin.fragment != null
        ) {
            throw SupportFailure(503)
        }
        return origin
    }
}

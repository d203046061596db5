/*
 * Accepts a URL string only if it parses as an https origin on port 443 whose host is in the given
 * set, with no credentials, query or fragment and a path of exactly "/"; otherwise it returns
 * null.
 */
package com.zalnovik.app.data.support

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal object SupportEndpointPolicy {
    fun validate(value: String, hosts: Set<String>): HttpUrl? {
        val parsed = value.toHttpUrlOrNull() ?: return null
        return parsed.takeIf {
            parsed.scheme == "https" &&
                parsed.host in hosts &&
                parsed.port == 443 &&
                parsed.username.isEmpty() &&
                parsed.password.isEmpty() &&
                parsed.query == null &&
                parsed.fragment == null &&
                parsed.encodedPath == "/"
        }
    }
}

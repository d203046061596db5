package com.zalnovik.app.data.api

/**
 * Answer of api/colaps-domain.php: the origin that player URLs are moved to.
 */
data class ColapsDomainResponse(
    val domain: String?
)

package com.zalnovik.app

import com.zalnovik.app.data.api.RetrofitClient

suspend fun checkDomainConnection(): Boolean {
    // СНАЧАЛА: обновляем список доменов с GitHub
    DomainManager.updateDomainsFromGitHub()

    // ПОТОМ: пробуем подключиться, перебирая запасные домены
    val domain = DomainManager.tryConnectWithFallback()
    // The domain is stored before RetrofitClient.init(), so the client is built against the domain
    // just found.
    return if (domain != null) {
        AppConfig.currentDomain = domain
        RetrofitClient.init()
        true
    } else false
}

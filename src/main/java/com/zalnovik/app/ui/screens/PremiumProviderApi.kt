package com.zalnovik.app.ui.screens

import com.google.gson.JsonObject
import com.zalnovik.app.data.auth.AllaAuthManager
import com.zalnovik.app.data.premium.MobilePremiumBackend
import com.zalnovik.app.data.premium.PremiumAccessException

// The provider's display data (name, sign-up link, plans); it travels on the premium account base
// like account.php, with the same token, success and error rules.
internal suspend fun loadPremiumConfig(): PremiumProviderConfig {
    val body = MobilePremiumBackend.request("config.php")
    val plans = body.getAsJsonArray("plans")?.mapNotNull { item ->
        val plan = item.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        val id = plan.text("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        PremiumPlan(id, plan.text("name"), plan.text("price"), plan.text("period"), plan.text("url").takeIf { it.isNotBlank() })
    }.orEmpty()
    return PremiumProviderConfig(
        enabled = body.get("enabled")?.takeIf { it.isJsonPrimitive }?.asBoolean == true,
        name = body.text("name"),
        affiliateUrl = body.text("affiliate_url"),
        channels = body.text("channels"),
        regions = body.text("regions"),
        features = body.getAsJsonArray("features")?.mapNotNull { it.takeIf { it.isJsonPrimitive }?.asString }.orEmpty(),
        trial = body.text("trial"),
        plans = plans,
    )
}

// Opens a connect session for one plan on this device; the TV shows its QR link and code.
internal suspend fun createPremiumSession(planId: String): PremiumConnectSession {
    val body = MobilePremiumBackend.request("session.php", JsonObject().apply {
        addProperty("plan_id", planId)
        addProperty("device_id", AllaAuthManager.currentDeviceUid())
    }, refresh = true)
    val code = body.text("code")
    val qrUrl = body.text("qr_url")
    if (code.isBlank() || qrUrl.isBlank()) throw PremiumAccessException("SERVER_ERROR")
    return PremiumConnectSession(code, qrUrl, body.get("expires_in")?.takeIf { it.isJsonPrimitive }?.asInt ?: 600)
}

private fun JsonObject.text(name: String): String =
    get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

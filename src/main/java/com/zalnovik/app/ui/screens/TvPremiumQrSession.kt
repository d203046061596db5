package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zalnovik.app.data.premium.premiumCatalogError

private suspend fun requestQrSession(
    plan: PremiumPlan,
    qrPlan: MutableState<PremiumPlan?>,
    qrSession: MutableState<PremiumConnectSession?>,
    qrError: MutableState<String?>,
    qrLoading: MutableState<Boolean>
) {
    // Any failure, including cancellation, is caught and turned into an error message.
    runCatching {
        createPremiumSession(plan.id)
    }.onSuccess { session ->
        qrPlan.value = plan
        qrSession.value = session
    }.onFailure { throwable ->
        qrError.value = premiumCatalogError(throwable).message
    }
    // Runs after both outcomes, so loading always ends.
    qrLoading.value = false
}

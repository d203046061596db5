/*
 * Clears the startup sign-in flag when a deep-link token is pending, otherwise leaves it
 * unchanged.
 */
package com.zalnovik.app

import androidx.compose.runtime.MutableState

fun MainActivity.showStartupAuthIfDeepLink(
    showStartupAuth: MutableState<Boolean>
) {
    if (pendingDeepLinkToken != null) {
        showStartupAuth.value = false
    }
}

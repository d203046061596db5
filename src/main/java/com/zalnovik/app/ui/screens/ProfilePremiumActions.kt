/*
 * Chooses the premium action and label to show from the profile's premium status and the device
 * type, and supplies the connect route, the renewal destination, a guard around browser launches
 * and the premiumSparkMoves check.
 */
package com.zalnovik.app.ui.screens

import android.content.ActivityNotFoundException

const val PREMIUM_PARTNER_URL = "https://smotrivip.com/register?pp=YOUR_PARTNER_ID"

const val PREMIUM_MOBILE_RENEW_URL = "https://cbilling.eu/?mode=auth"

fun profilePremiumAction(
    state: ProfilePremiumState,
    isTv: Boolean
): ProfilePremiumAction {
    // NOT_CONNECTED gives CONNECT, LOADING and ERROR give NONE, and any other status gives QR on
    // TV and BROWSER otherwise.
    return when (state.status) {
        ProfilePremiumStatus.NOT_CONNECTED -> ProfilePremiumAction.CONNECT
        ProfilePremiumStatus.LOADING,
        ProfilePremiumStatus.ERROR -> ProfilePremiumAction.NONE
        else -> if (isTv) ProfilePremiumAction.QR else ProfilePremiumAction.BROWSER
    }
}

fun profilePremiumActionLabel(state: ProfilePremiumState): String =
    when (state.status) {
        ProfilePremiumStatus.NOT_CONNECTED -> "Подключить IPTV Premium"
        else -> "Продлить подписку"
    }

fun profilePremiumConnectRoute(isTv: Boolean): String =
    if (isTv) "tv_premium" else "mobile_premium_activation"

fun premiumRenewalDestination(): PremiumPartnerDestination =
    PremiumPartnerDestination(
        url = PREMIUM_MOBILE_RENEW_URL,
        label = "Продление IPTV Premium"
    )

fun openPremiumBrowser(
    launch: () -> Unit,
    unavailable: () -> Unit
) {
    // A missing activity or a denied launch calls unavailable instead of letting the exception
    // escape.
    try {
        launch()
    } catch (_: ActivityNotFoundException) {
        unavailable()
    } catch (_: SecurityException) {
        unavailable()
    }
}

fun premiumSparkMoves(
    resumed: Boolean,
    motionEnabled: Boolean
): Boolean =
    resumed && motionEnabled

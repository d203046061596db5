package com.zalnovik.app.ui.screens

import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.zalnovik.app.data.premium.PremiumActivationRepository
import com.zalnovik.app.data.premium.mobilePremiumRoute

/**
 * Entry of the "TV" tab: sign-in first, then the account's connected flag decides where premium
 * opens (the catalogue, the activation screen on phones, or the QR plan connect on TV).
 */
@Composable
fun PremiumTvStartScreen(navController: NavController) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val isTv = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    var refresh by remember { mutableIntStateOf(0) }
    val signedIn = premiumSignedIn(refresh)
    var state by remember { mutableStateOf(PremiumAccessState.LOADING) }

    fun open(connected: Boolean) {
        navController.navigate(if (isTv) "tv_premium" else mobilePremiumRoute(connected)) {
            // The start screen leaves the stack, so Back from premium does not land here and
            // forward again.
            popUpTo("tv") { inclusive = true }
            launchSingleTop = true
        }
    }

    LaunchedEffect(signedIn, refresh) {
        state = PremiumAccessState.LOADING
        state = checkPremiumAccess(signedIn) { PremiumActivationRepository().connected() }
        if (state == PremiumAccessState.CONNECTED) open(true)
    }

    if (state == PremiumAccessState.LOADING || state == PremiumAccessState.CONNECTED) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = IptvGold)
        }
        return
    }
    PremiumAccessCard(
        state = state,
        isTv = isTv,
        onLogin = { navController.navigate("auth") { launchSingleTop = true } },
        onConnect = { open(false) },
        onRetry = { refresh++ },
    )
}

/** The premium routes that the start screen, the profile card and the catalogue lead to. */
fun NavGraphBuilder.premiumTvNavigation(navController: NavController) {
    composable("premium_tv") {
        MobilePremiumTvScreen(navController)
    }
    composable("mobile_premium_activation") {
        MobilePremiumActivationScreen(navController)
    }
    composable("premium_player/{alias}") {
        MobilePremiumPlayerScreen(navController, it.arguments?.getString("alias").orEmpty())
    }
}

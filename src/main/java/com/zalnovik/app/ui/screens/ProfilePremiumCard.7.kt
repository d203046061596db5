package com.zalnovik.app.ui.screens

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController

@Composable
fun ProfilePremiumDetailsScreen(
    navController: NavController,
    onBack: () -> Unit = { navController.popBackStack() },
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // A leanback device or a television UI mode counts as TV.
    val isTv = context.packageManager.hasSystemFeature("android.software.leanback") ||
        (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    // System back runs the same onBack callback as the screen's own back action, which defaults to
    // popping the back stack.
    BackHandler { onBack() }
    ProfilePremiumData { state, refresh ->
        ProfilePremiumDetailsContent(
            state = state,
            isTv = isTv,
            onBack = onBack,
            onRefresh = refresh,
            onConnect = {
                navController.navigate(profilePremiumConnectRoute(isTv)) {
                    // Repeated taps reuse the connect destination already on top of the stack
                    // instead of pushing another copy.
                    launchSingleTop = true
                }
            },
            onRenew = {
                openPremiumBrowser(
                    {
                        // Adding CATEGORY_BROWSABLE limits the match to activities that accept
                        // links from a browser context.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://cbilling.eu/?mode=auth"))
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                        )
                    },
                    {
                        // The fallback shows the same address in the message so the user can open
                        // it on another device.
                        Toast.makeText(
                            context,
                            "Браузер недоступен. Откройте на другом устройстве: https://cbilling.eu/?mode=auth",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                )
            },
        )
    }
}

// Details content without a connect action.
@Composable
fun ProfilePremiumDetailsContent(
    state: ProfilePremiumState,
    isTv: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRenew: () -> Unit,
) {
    // Forwards to the full overload with a no-op connect action, so this screen never navigates to
    // the connect route.
    ProfilePremiumDetailsContent(
        state = state,
        isTv = isTv,
        onBack = onBack,
        onRefresh = onRefresh,
        onConnect = {},
        onRenew = onRenew,
    )
}

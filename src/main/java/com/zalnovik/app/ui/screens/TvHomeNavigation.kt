/*
 * Returns to "home" by popping back to an existing entry, navigating single-top only if none
 * exists.
 */
package com.zalnovik.app.ui.screens

import androidx.navigation.NavController

internal fun NavController.returnToTvHome() {
    if (currentDestination?.route != "home") {
        if (!popBackStack("home", false)) {
            navigate("home") { launchSingleTop = true }
        }
    }
}

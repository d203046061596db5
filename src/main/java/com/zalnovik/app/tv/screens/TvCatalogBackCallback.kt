/*
 * Back-press callback, enabled from construction, that hands navigation to exitToMain in place of
 * the default back behavior.
 */
package com.zalnovik.app.tv.screens

import androidx.activity.OnBackPressedCallback
import androidx.navigation.NavController

/** Återgå till huvudmeny. */
private class TvCatalogBackCallback(
    private val navController: NavController,
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() =
        exitToMain(navController)
}

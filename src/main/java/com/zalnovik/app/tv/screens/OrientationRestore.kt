/*
 * On disposal, a phone hands screen orientation back to the system by resetting the activity's
 * requested orientation, while other devices and a missing activity are left untouched.
 */
package com.zalnovik.app.tv.screens

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

private class OrientationRestore(
    private val isPhone: Boolean,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        if (isPhone) {
            activity?.requestedOrientation =
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}

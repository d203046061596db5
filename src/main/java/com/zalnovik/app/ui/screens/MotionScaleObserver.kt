package com.zalnovik.app.ui.screens

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import androidx.compose.runtime.MutableState

/** Re-reads the system animator-duration scale whenever it changes. */
private class MotionScaleObserver(
    private val context: Context,
    private val motionEnabled: MutableState<Boolean>,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // A scale of 0 means animations are off; the 1.0 fallback treats a missing setting as
        // enabled.
        motionEnabled.value =
            Settings.Global.getFloat(context.contentResolver, "animator_duration_scale", 1.0f) > 0.0f
    }
}

/*
 * On dispose, it removes the back-press callback from its dispatcher and clears the view's key
 * listener.
 */
package com.zalnovik.app.tv.screens

import android.view.View

import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.DisposableEffectResult

class ViewKeyListenerDisposable(
    private val callback: OnBackPressedCallback,
    private val view: View
) : DisposableEffectResult {
    override fun dispose() {
        callback.remove()
        view.setOnKeyListener(null)
    }
}

package com.zalnovik.app.ui.screens

import android.view.KeyEvent
import android.view.Window
import androidx.compose.runtime.MutableState

// Consumes the back key so it closes the terms view instead of reaching the original callback.
private class TermsBackCallback(
    private val originalCallback: Window.Callback,
    private val showTerms: MutableState<Boolean>
) : Window.Callback by originalCallback {
    /**
     * Every back event is swallowed, down and up alike, so the original callback never sees back
     * while this wrapper is installed.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Only a completed, uncanceled release closes the view, so a long press or canceled
            // gesture leaves it open.
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                showTerms.value = false
            }
            true
        } else {
            originalCallback.dispatchKeyEvent(event)
        }
    }
}

/*
 * Disposal result for effects that hold nothing to release.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    public override fun dispose() {}
}

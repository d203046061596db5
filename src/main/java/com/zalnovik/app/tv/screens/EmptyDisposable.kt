/*
 * Disposal result for effects that have nothing to undo on leaving composition.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}

/*
 * A disposable effect result with nothing to release on dispose.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposable : DisposableEffectResult {

    override fun dispose() {}
}

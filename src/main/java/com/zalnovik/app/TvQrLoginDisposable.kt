/*
 * Compose effect result whose dispose releases nothing when the effect leaves.
 */
package com.zalnovik.app

import androidx.compose.runtime.DisposableEffectResult

private class TvQrLoginDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}

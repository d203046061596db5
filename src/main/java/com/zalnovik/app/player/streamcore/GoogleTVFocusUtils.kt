package com.zalnovik.app.player.streamcore

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

object GoogleTVFocusUtils {
    
    /**
     * Remember a focus requester whose focus state is saved under [key] when it leaves composition
     */
    @Composable
    fun rememberFocusState(key: String): FocusRequester {
        val focusRequester = remember { FocusRequester() }
        val focusManager = useGoogleTVFocusManager()
        
        // Save focus state when disposed or when the key changes
        DisposableEffect(key) {
            onDispose {
                // Runs when this call leaves composition or when key changes; on a key change the
                // state is saved under the previous key, because the effect captured that value.
                focusManager.saveFocusState(key)
            }
        }
        
        return focusRequester
    }
    
    /**
     * Restore focus from saved state
     */
    @Composable
    fun RestoreFocusState(key: String, focusRequester: FocusRequester) {
        val focusManager = useGoogleTVFocusManager()
        
        // Restarts whenever key changes, so a new key triggers a fresh restore attempt.
        LaunchedEffect(key) {
            val wasRestored = focusManager.restoreFocusState(key)
            if (wasRestored) {
                // Focus is requested only when a saved state was restored for this key.
                focusRequester.requestFocus()
            }
        }
    }
    
}

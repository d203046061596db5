package com.zalnovik.app.ui.screens

import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.viewinterop.AndroidView

@Composable
internal fun PremiumOrigMpvOutput(
    player: PremiumOrigMpvPlayer,
    modifier: Modifier
) {
    // Keying on the player rebuilds the SurfaceView when the player instance changes, so a new
    // player never inherits the old surface callbacks.
    key(player) {
        AndroidView(
            factory = { context ->
                SurfaceView(context).apply {
                    // The video surface never takes focus or clicks, so remote-control navigation
                    // stays with the overlay controls.
                    isFocusable = false
                    isFocusableInTouchMode = false
                    isClickable = false
                    isLongClickable = false
                    keepScreenOn = true
                    visibility = View.VISIBLE
                    alpha = 1f
                    // The player only renders while the holder is attached; attach, resize and
                    // detach all follow the surface lifecycle.
                    holder.addCallback(object : SurfaceHolder.Callback {
                        override fun surfaceCreated(holder: SurfaceHolder) {
                            // surfaceFrame may be empty at creation; surfaceChanged delivers the
                            // real size afterwards.
                            val frame = holder.surfaceFrame
                            player.attach(holder, frame.width(), frame.height())
                        }

                        override fun surfaceChanged(
                            holder: SurfaceHolder,
                            format: Int,
                            width: Int,
                            height: Int
                        ) {
                            player.surfaceSizeChanged(holder, width, height)
                        }

                        override fun surfaceDestroyed(holder: SurfaceHolder) {
                            player.detach(holder)
                        }
                    })
                }
            },
            modifier = modifier
                .fillMaxSize()
                .focusProperties { canFocus = false },
            onRelease = { view -> player.detach(view.holder) }
        )
    }
}

/*
 * Names the six directions a D-Pad or sequential focus move can take.
 */
package com.zalnovik.app.player.streamcore

enum class FocusDirection {
    Up, Down, Left, Right, Next, Previous
}

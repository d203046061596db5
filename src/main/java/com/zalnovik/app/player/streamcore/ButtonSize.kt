/*
 * Three size choices for a button, with no behaviour of their own.
 */
package com.zalnovik.app.player.streamcore

enum class ButtonSize {
    Small, Medium, Large
}

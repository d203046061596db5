/*
 * Three style choices for a button, carrying no data or behaviour.
 */
package com.zalnovik.app.player.streamcore

enum class ButtonVariant {
    Primary, Secondary, Outline
}

/*
 * Three size steps, which LoadingIndicator maps to 16, 24 and 32 dp.
 */
package com.zalnovik.app.player.streamcore

enum class LoadingSize {
    Small, Medium, Large
}

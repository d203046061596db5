/*
 * Three-way classification of a program as past, current or future.
 */
package com.zalnovik.app.player.streamcore

enum class EPGProgramState {
    /**
     * Enum comparison follows declaration order, so PAST < CURRENT < FUTURE.
     */
    PAST, CURRENT, FUTURE
}

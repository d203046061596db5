/*
 * A start and end pair in milliseconds, compared by value as a data class.
 */
package com.zalnovik.app.tv.screens

internal data class ProgramWindow(val startMs: Long, val endMs: Long)

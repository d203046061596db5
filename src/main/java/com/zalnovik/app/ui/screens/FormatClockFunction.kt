/*
 * Wraps the top-level formatClock function as a private (Long) -> String object.
 */
package com.zalnovik.app.ui.screens

private object FormatClockFunction : (Long) -> String by ::formatClock

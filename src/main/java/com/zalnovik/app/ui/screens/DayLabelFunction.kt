/*
 * Wraps the top-level dayLabel function as a private (Int) -> String object.
 */
package com.zalnovik.app.ui.screens

private object DayLabelFunction : (Int) -> String by ::dayLabel

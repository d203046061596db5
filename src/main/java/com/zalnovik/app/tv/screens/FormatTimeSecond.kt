/*
 * Private singleton function object that delegates each invocation to formatTime.
 */
package com.zalnovik.app.tv.screens

private object FormatTimeSecond : (Long) -> String by ::formatTime

package com.zalnovik.app.tv.screens

import com.zalnovik.app.tv.model.TvProgram

/**
 * Private singleton function object that delegates each invocation to remainingMinutes.
 */
private object RemainingMinutesSecond : (TvProgram) -> String by ::remainingMinutes

package com.zalnovik.app.tv.screens

import com.zalnovik.app.tv.model.TvProgram

/**
 * Private singleton function object that delegates each invocation to remainingMinutes.
 */
private object RemainingMinutesFirst : (TvProgram) -> String by ::remainingMinutes

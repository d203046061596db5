/*
 * Loads one day of guide programs for a channel alias by delegating to
 * PremiumTvRepository.loadEpgDay, passing the force flag through.
 */
package com.zalnovik.app.player

import com.zalnovik.app.data.premium.PremiumProgram
import com.zalnovik.app.data.premium.PremiumTvRepository

internal suspend fun loadGuideDay(alias: String, date: String, force: Boolean): List<PremiumProgram> =
    PremiumTvRepository.loadEpgDay(alias, date, force)

/*
 * Holds one resolved load: its generation, channel alias, URL and optional selected and exact
 * programs.
 */
package com.zalnovik.app.player

import com.zalnovik.app.data.premium.PremiumProgram

data class ResolvedLoad(val generation: Long, val alias: String, val url: String, val selected: PremiumProgram? = null, val exact: PremiumProgram? = null)

/*
 * Binds one channel to onGuide as a lambda with no arguments.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.premium.PremiumChannel

private class GuideChannelAction(
    private val onGuide: (PremiumChannel) -> Unit,
    private val channel: PremiumChannel
) : () -> Unit {
    override fun invoke() = onGuide(channel)
}

/*
 * Turns an (index, channel) key function into a key that needs only the index, by looking up the
 * channel first.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.premium.PremiumChannel

private class PremiumChannelPanelKey(
    private val key: (Int, PremiumChannel) -> Any,
    private val items: List<PremiumChannel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

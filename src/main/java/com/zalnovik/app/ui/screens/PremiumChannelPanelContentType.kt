/*
 * Gives every channel index a null content type, after reading the item so an index outside the
 * list throws.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.premium.PremiumChannel

private class PremiumChannelPanelContentType(
    private val items: List<PremiumChannel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

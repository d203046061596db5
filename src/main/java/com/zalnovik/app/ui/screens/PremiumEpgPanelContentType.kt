/*
 * Returns a null content type for any index, after reading that item.
 */
package com.zalnovik.app.ui.screens

private class PremiumEpgPanelContentType<T>(
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

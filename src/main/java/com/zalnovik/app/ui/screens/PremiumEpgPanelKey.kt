/*
 * Builds an index-only key by applying key to the index and its item.
 */
package com.zalnovik.app.ui.screens

private class PremiumEpgPanelKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

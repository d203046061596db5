/*
 * Turns a per-plan key function into one that takes an index into items.
 */
package com.zalnovik.app.ui.screens

private class PremiumItemsKey(
    private val key: (PremiumPlan) -> Any,
    private val items: List<PremiumPlan>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

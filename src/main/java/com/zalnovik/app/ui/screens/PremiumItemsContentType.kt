/*
 * Turns a per-plan content type function into one that takes an index into items.
 */
package com.zalnovik.app.ui.screens

private class PremiumItemsContentType(
    private val contentType: (PremiumPlan) -> Any?,
    private val items: List<PremiumPlan>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

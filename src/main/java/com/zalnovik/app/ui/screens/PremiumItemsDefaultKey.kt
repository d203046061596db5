/*
 * A per-plan key function that returns null for every plan.
 */
package com.zalnovik.app.ui.screens

private object PremiumItemsDefaultKey : (PremiumPlan) -> Nothing? {
    override fun invoke(item: PremiumPlan): Nothing? = null
}

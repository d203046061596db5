/*
 * Returns null for every item, whatever its value or type.
 */
package com.zalnovik.app.ui.screens

internal object ContinueWatchingNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}

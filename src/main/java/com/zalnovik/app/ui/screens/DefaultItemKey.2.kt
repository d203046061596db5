/*
 * Supplies a key lambda that returns null for every item.
 */
package com.zalnovik.app.ui.screens

private object NullDefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * A shared function object that returns null for any item.
 */
package com.zalnovik.app.ui.screens

private object ItemsDefaultNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

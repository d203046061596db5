/*
 * Key selector that returns null for every item, whatever it is.
 */
package com.zalnovik.app.ui.screens

object RatingDialogDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * Key function that returns null for every item, whatever it is.
 */
package com.zalnovik.app.tv.screens

private object PhoneCategoryNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

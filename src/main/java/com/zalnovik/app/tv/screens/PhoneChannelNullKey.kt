/*
 * Key function that returns null for every item it is given.
 */
package com.zalnovik.app.tv.screens

private object PhoneChannelNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

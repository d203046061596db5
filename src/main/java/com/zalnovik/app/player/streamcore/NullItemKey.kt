/*
 * Key function that ignores its argument and always returns null.
 */
package com.zalnovik.app.player.streamcore

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}

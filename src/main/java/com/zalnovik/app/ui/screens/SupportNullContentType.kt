package com.zalnovik.app.ui.screens

/**
 * Content type function that ignores its item and always returns null.
 */
internal object SupportNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

package com.zalnovik.app.ui.screens

/**
 * Gives every item a null content type, so all items share one type.
 */
internal object SupportNullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}

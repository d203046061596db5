/*
 * Content-type function that ignores its item and always returns null.
 */
package com.zalnovik.app.ui.screens

object ChipRowNullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}

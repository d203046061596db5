/*
 * Returns null as the content type for any given item.
 */
package com.zalnovik.app.ui.screens

object MobileProgramGuideNoContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?): Nothing? = null
}

/*
 * Function that returns null for any argument, whatever its type.
 */
package com.zalnovik.app.ui.screens

object SimilarNoKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}

package com.zalnovik.app.ui.screens

/**
 * Gives every item a null key, whatever the item is.
 */
object EpisodesDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}

package com.zalnovik.app.ui.screens

private object ItemsDefaultNull : (Any?) -> Nothing? {
    /**
     * Gives every item a null content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}

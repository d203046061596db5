/*
 * Maps a list index to the key computed for the element there.
 */
package com.zalnovik.app.ui.screens

class ProgramListKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
override fun invoke(index: Int): Any  {
return key(items[index]) 
    }
}

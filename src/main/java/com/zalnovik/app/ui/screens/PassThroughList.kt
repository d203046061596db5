/*
 * A suspend function that returns the list unchanged and ignores its Unit argument.
 */
package com.zalnovik.app.ui.screens

private class PassThroughList : suspend (List<String>, Unit) -> List<String> {
    override suspend fun invoke(list: List<String>, tick: Unit): List<String> = list
}

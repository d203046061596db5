/*
 * Turns a per-actor key function into an index-based key lookup over the list.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Actor

class PremiumTeamSectionKey(
    private val key: (Actor) -> Any?,
    private val items: List<Actor>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

/*
 * Identical index adapter: looks up the actor at the index and returns its content type.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Actor

class PremiumTeamSectionContentTypeAlt(
    private val contentType: (Actor) -> Any?,
    private val items: List<Actor>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Binds one episode to a click callback; invoking it passes that episode to the callback.
 */
package com.zalnovik.app.ui.components

import com.zalnovik.app.data.model.NewEpisode

private class EpisodeClickAction(
    private val onEpisodeClick: (NewEpisode) -> Unit,
    private val episode: NewEpisode
) : () -> Unit {
    override fun invoke() {
        onEpisodeClick(episode)
    }
}

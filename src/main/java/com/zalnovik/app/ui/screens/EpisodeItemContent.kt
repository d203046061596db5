/*
 * Renders one episode row of a lazy list as a PremiumEpisodeCard; clicking it logs a view and
 * opens PlayerActivity on the episode's iframe URL. The list calls an instance with each item
 * index, which picks the episode and builds its remembered click handler.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zalnovik.app.PlayerActivity
import com.zalnovik.app.data.model.Episode
import com.zalnovik.app.data.model.MovieDetail
import com.zalnovik.app.utils.StatsManager

class EpisodeItemContent(
    private val episodes: List<Episode>,
    private val isTV: Boolean,
    private val movie: MovieDetail?,
    private val selectedSeason: Int,
    private val context: Context
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within episodes; an out-of-range index throws.
        val ep = episodes[index]
        val episodeNumber = ep.episodeNumber
        // Keyed so the handler is rebuilt only when the episode, movie, season or context changes;
        // an episode with a null iframe makes the click do nothing.
        val onClick: () -> Unit = remember(ep, movie, selectedSeason, context) {
            { ep.iframe?.let { iframe ->
                StatsManager.trackView(
                    movie?.id ?: 0,
                    movie?.token ?: "",
                    "${movie?.name} - $selectedSeason сезон ${ep.episodeNumber} серия",
                    movie?.categoryName ?: ""
                )
                val intent = Intent(context, PlayerActivity::class.java).apply {
                    putExtra("url", iframe)
                    // For season 2, episode 5 of a movie named X, the title is "X - 2 сезон 5
                    // серия".
                    putExtra("title", "${movie?.name} - $selectedSeason сезон ${ep.episodeNumber} серия")
                    // NEW_TASK lets startActivity run from a non-Activity context, and CLEAR_TOP
                    // reuses a PlayerActivity already in the task by clearing what sits above it.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                context.startActivity(intent)
            } }
        }
        PremiumEpisodeCard(
            episodeNumber = episodeNumber,
            isTV = isTV,
            onClick = onClick
        )
    }
}

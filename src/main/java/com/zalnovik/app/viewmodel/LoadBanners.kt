/*
 * Fills target with the home banners inside loadUiSection under the "banners" key and the given
 * generation. Banner rows are fetched under a network permit, and each row's movie detail is
 * looked up through awaitDetail. Rows that get a detail become HomeBanner values with normalized
 * video and image URLs.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.MovieDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.withPermit

internal suspend fun HomeViewModel.loadBanners(
    target: kotlinx.coroutines.flow.MutableStateFlow<List<HomeBanner>>,
    bannersScope: CoroutineScope,
    detailDeferreds: MutableMap<String, Deferred<MovieDetail?>>,
    contentLoadingScope: CoroutineScope,
    syncLoadingScope: CoroutineScope,
    generation: Long,
    syncStamp: Long,
) {
            loadUiSection(
                generation = generation,
                loadingScope = syncLoadingScope,
                key = "banners",
                target = target,
            ) {
                // A set bannerRequest replaces the default fetch; the networkSlots permit covers
                // only this row request, not the detail lookups.
                val bannerRows: List<HomeBannerApiItem> = networkSlots.withPermit {
                    bannerRequest?.invoke() ?: fetchHomeBannerApiItems()
                }
                // awaitAll keeps bannerRows order, and no sorting by position happens here.
                bannerRows
                    .map { item ->
                        // Each banner's detail is resolved in parallel within the banners coroutine.
                        bannersScope.async {
                            // A null detail makes this async return null, so filterNotNull later
                            // drops the banner.
                            val detail = awaitDetail(
                                deferreds = detailDeferreds,
                                loadingScope = contentLoadingScope,
                                generation = generation,
                                token = item.movieToken,
                            ) ?: return@async null
                            HomeBanner(
                                id = item.id,
                                movieToken = item.movieToken,
                                title = item.title,
                                videoUrl = normalizeMp4Url(item.videoUrl),
                                landscapeImageUrl = normalizeImageUrl(item.landscapeImageUrl),
                                portraitImageUrl = normalizeImageUrl(item.portraitImageUrl),
                                moviePoster = normalizeImageUrl(item.moviePoster),
                                position = item.position,
                                movie = toMovie(detail),
                            )
                        }
                    }
                    .awaitAll()
                    .filterNotNull()
            }
            // Marks the banners step against syncStamp once loadUiSection has returned.
            timing(syncStamp, "banners ready")
}

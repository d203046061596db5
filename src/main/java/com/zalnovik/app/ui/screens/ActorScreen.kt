/*
 * Shows a person's photo and filmography, choosing a phone or TV layout. ActorScreen first fills
 * its state from the repository's caches. Two LaunchedEffects then refresh the actor and fetch
 * filmography pages into a page-keyed map. That map is flattened into one movie list for the
 * layout composable. Loading more raises loadedPages, which reruns the page effect; retry bumps
 * retryToken, which reruns both effects.
 */
package com.zalnovik.app.ui.screens

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zalnovik.app.AppConfig
import com.zalnovik.app.data.model.Actor
import com.zalnovik.app.data.model.ActorFilm
import com.zalnovik.app.data.model.ActorFilmography
import com.zalnovik.app.data.model.ActorRoutes
import com.zalnovik.app.data.model.actorPhotoUrl
import com.zalnovik.app.data.repository.MovieRepository
import java.util.concurrent.CancellationException

@Composable
fun ActorPhoto(path: String?, name: String, modifier: Modifier = Modifier, large: Boolean = false) {
    val context = LocalContext.current
    // With no photo URL the composable returns early and draws nothing, so no empty box takes up
    // space.
    val url = actorPhotoUrl(AppConfig.currentDomain, path) ?: return
    AsyncImage(
        model = ImageRequest.Builder(context)
            .data(url)
            .size(if (large) 360 else 160)
            .build(),
        contentDescription = name,
        imageLoader = ActorImages.get(context),
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun ActorScreen(navController: NavController, id: String, repository: MovieRepository = remember { MovieRepository() }) {
    val actor = remember(id) { mutableStateOf<Actor?>(repository.getCachedActor(id)) }
    // Saveable, so the number of requested pages survives recreation and the cached-page prefix
    // below can be rebuilt from it.
    val loadedPages = rememberSaveable(id) { mutableIntStateOf(1) }
    // Only the leading run of consecutive cached pages is reused
    val cachedPages = remember(id) {
        (1..loadedPages.intValue)
            .mapNotNull { repository.getCachedActorFilmography(id, it) }
            .withIndex()
            .takeWhile { (index, filmography) -> filmography.page == index + 1 }
            .map { it.value }
    }
    // A state map, so each page written by the loader triggers recomposition.
    val filmographyPages = remember(id) { mutableStateMapOf<Int, ActorFilmography>().apply { cachedPages.forEach { put(it.page, it) } } }
    // Pages are sorted by number so films keep page order. Films with a blank token are dropped
    // because navigation needs the token. Repeats across pages keep their first occurrence.
    val movies = filmographyPages.toSortedMap().values
        .flatMap { it.data.orEmpty().filterNotNull() }
        .filter { !it.token.isNullOrBlank() }
        .distinctBy { it.token }
    val maxPage = filmographyPages.keys.maxOrNull() ?: 0
    // Only the highest loaded page decides whether more exist; an empty map gives maxPage 0 and
    // hasMore false.
    val hasMore = filmographyPages[maxPage]?.hasMore == true
    val loading = remember(id) { mutableStateOf(true) }
    val error = remember(id) { mutableStateOf<String?>(null) }
    val retryToken = remember(id) { mutableIntStateOf(0) }
    val detailInitialFocus = remember { FocusRequester() }
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val isTv = context.packageManager.hasSystemFeature("android.software.leanback") ||
        (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    BackHandler { navController.popBackStack() }
    LaunchedEffect(id) { if (isTv) detailInitialFocus.requestFocus() }

    // Actor refresh failures are ignored so the cached actor stays visible. Cancellation is
    // rethrown so a restarted effect stops cleanly.
    LaunchedEffect(id, retryToken.intValue) {
        try {
            actor.value = repository.getActor(id)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
    }
    LaunchedEffect(id, loadedPages.intValue, retryToken.intValue) {
        loading.value = true
        error.value = null
        try {
            (1..loadedPages.intValue).forEach { page ->
                if (page >= loadedPages.intValue || !filmographyPages.containsKey(page)) {
                    repository.loadActorFilmography(id, page) { filmographyPages[page] = it }
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // The first failing page ends the loop, so later pages are not attempted until retry.
            error.value = "Не удалось загрузить данные персоны"
        } finally {
            loading.value = false
        }
    }

    val actorValue       = actor.value
    val loadingValue     = loading.value
    val errorValue       = error.value
    val onBack: () -> Unit = { navController.popBackStack() }
    val onMovieClick: (ActorFilm) -> Unit = { movie -> navController.navigate(ActorRoutes.movie(movie.token)) }
    // Requests the page after the highest one held; with pages 1 and 2 loaded this sets 3, and
    // with none loaded it sets 1.
    val onLoadMore       = { loadedPages.intValue = maxPage + 1 }
    val onRetry = { retryToken.intValue += 1 }
    // Returns to the existing home entry without stacking a second copy.
    val onHome = { navController.navigate("home") { popUpTo("home") { inclusive = false }; launchSingleTop = true } }

    if (!isTv) {
        MobileActorContent(id, actorValue, movies, loadingValue, errorValue, hasMore, onBack, onMovieClick, onRetry, onLoadMore, onHome)
    } else {
        TvActorContent(id, actorValue, movies, loadingValue, errorValue, hasMore, detailInitialFocus, onBack, onMovieClick, onRetry, onLoadMore) {
            navController.returnToTvHome()
        }
    }
}

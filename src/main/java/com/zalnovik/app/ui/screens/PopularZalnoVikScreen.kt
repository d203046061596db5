/*
 * Loads the ZalnoVik popular list and shows it in a grid that fills progressively. An effect keyed
 * on a retry counter fetches the popular tokens, splits them into chunks of eight and resolves
 * each chunk's details in parallel on the IO dispatcher through chunkMovies. It publishes the
 * accumulated list after every chunk. A token set shared by all chunks, guarded with synchronized,
 * lets each token be looked up once per attempt. The screen chooses between spinner, error with
 * retry, empty text and grid from the loading flag, the error text and the current list.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.ui.components.MovieCard
import com.zalnovik.app.data.repository.MovieRepository
import com.zalnovik.app.viewmodel.fetchZalnoVikPopularTokens
import com.zalnovik.app.viewmodel.toPopularMovie
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * The ZalnoVik popular list: the popular tokens (the home "top" list), then their details a chunk at
 * a time, each chunk shown as it arrives.
 */
@Composable
fun PopularZalnoVikScreen(navController: NavController) {
    val context = LocalContext.current
    val isTv = context.packageManager.hasSystemFeature("android.software.leanback")
    // The repository is remembered, so recompositions reuse one instance instead of creating a new
    // one.
    val repository = remember { MovieRepository() }
    val movies = remember { mutableStateOf<List<Movie>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val attempt = remember { mutableIntStateOf(0) }
    val firstFocusRequester = remember { FocusRequester() }

    // A new attempt value cancels any running load and starts again. movies is not cleared here,
    // so anything shown before stays until the first chunk replaces it.
    LaunchedEffect(attempt.intValue) {
        isLoading.value = true
        errorText.value = null
        try {
            val tokens = fetchZalnoVikPopularTokens()
            // A fresh set is made each attempt, so a retry can request every token again.
            val loadedTokens = HashSet<String>()
            val loaded = mutableListOf<Movie>()
            coroutineScope {
                // Chunks run one after another, while the tokens inside a chunk run at the same
                // time. For example, 20 tokens give chunks of 8, 8 and 4, so the list is published
                // three times.
                for (chunk in tokens.chunked(8)) {
                    loaded += chunkMovies(chunk, loadedTokens, repository).filterNotNull()
                    // The copy gives the state a new list instance, which triggers recomposition,
                    // and later += calls then do not change the list already on screen.
                    movies.value = loaded.toList()
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, from a retry or from leaving the screen, is not shown
            // as a load error.
            throw e
        } catch (e: Exception) {
            // Per-token failures are already turned into null, so this is reached mainly when the
            // token fetch fails. Movies already published stay, and the error view appears only if
            // the list is empty.
            errorText.value = "Не удалось загрузить популярное"
        } finally {
            // The flag is cleared on every outcome, including cancellation.
            isLoading.value = false
        }
    }

    Column(Modifier.fillMaxSize().background(Color.Black).padding(16.dp)) {
        Text("Популярное на ZalnoVik", color = Color.White, fontSize = 22.sp)
        Spacer(Modifier.height(12.dp))
        val items = movies.value
        when {
            // The spinner shows only while nothing is listed; once a chunk lands, the grid appears
            // while loading goes on.
            isLoading.value && items.isEmpty() -> CircularProgressIndicator(color = Color.Red)
            errorText.value != null && items.isEmpty() -> Column {
                Text(errorText.value.orEmpty(), color = Color.LightGray, fontSize = 16.sp)
                Spacer(Modifier.height(12.dp))
                // Changing intValue changes the effect's key, which restarts the load.
                Button(onClick = { attempt.intValue++ }) { Text("Повторить") }
            }
            // Reached when loading ends without error but no tokens came back, or every token was
            // skipped, missing or failed.
            items.isEmpty() -> Text("Список пуст", color = Color.LightGray, fontSize = 16.sp)
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(if (isTv) 5 else 2),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each cell's key and span come from its index and the movie at that index, and
                // popularItemContent builds the cell content.
                items(
                    items.size,
                    key = { popularItemKey(it, items[it]) },
                    span = { popularItemSpan(it, items[it]) },
                    itemContent = popularItemContent(items, isTv, firstFocusRequester, navController),
                )
            }
        }
    }
}

/**
 * Returns one entry per token in chunk order. An entry is null when the token was already in
 * loadedTokens, the lookup found nothing, or it threw.
 */
private suspend fun CoroutineScope.chunkMovies(
    chunk: List<String>,
    loadedTokens: HashSet<String>,
    repository: MovieRepository
): List<Movie?> =
    chunk.map { token ->
        async(Dispatchers.IO) {
            // The lookups run at the same time on IO threads and HashSet is not thread-safe, hence
            // the lock. add returns false for a token already present, so a token listed twice in
            // one chunk gives one lookup and one null.
            when {
                // Tokens that were already requested are skipped
                !synchronized(loadedTokens) { loadedTokens.add(token) } -> null
                else -> try {
                    // Any failure for one token becomes null here, so a single bad token does not
                    // fail the other lookups in the chunk.
                    repository.getMovieDetail(token)?.toPopularMovie()
                } catch (t: Throwable) {
                    // The caller's filterNotNull drops this, so a failed token just leaves no
                    // card.
                    null
                }
            }
        }
    }.awaitAll()

@Composable
fun PopularPremiumMovieCard(
    movie: Movie,
    isTv: Boolean,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
) {
    // The focus requester is attached only when provided and reaches MovieCard as its modifier.
    MovieCard(movie, onClick, if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier, isTv)
}

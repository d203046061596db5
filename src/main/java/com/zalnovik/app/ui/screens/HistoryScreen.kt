package com.zalnovik.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.ui.components.MovieCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The profile's watch history (HistoryManager), reloaded each time the screen resumes. */
@Composable
fun HistoryScreen(navController: NavController) {
    val context = LocalContext.current
    val isTv = context.packageManager.hasSystemFeature("android.software.leanback")
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val history = remember { mutableStateOf<List<Movie>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val historyLoadJob = remember { mutableStateOf<Job?>(null) }

    // The observer also receives ON_RESUME when added to a resumed screen: that is the first load.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) loadHistory(scope, historyLoadJob, context, isLoading, history)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        HistoryScreenDisposableEffect(lifecycleOwner, observer, historyLoadJob)
    }

    Column(Modifier.fillMaxSize().background(Color.Black).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("История просмотров", color = Color.White, fontSize = 22.sp, modifier = Modifier.weight(1f))
            if (readHistory(history).isNotEmpty()) {
                Button(onClick = { clearHistoryAndReload(context, scope, historyLoadJob, isLoading, history) }) { Text("Очистить") }
            }
        }
        Spacer(Modifier.height(12.dp))
        val items = readHistory(history)
        when {
            isLoading.value && items.isEmpty() -> CircularProgressIndicator(color = Color.Red)
            items.isEmpty() -> Text("История пуста", color = Color.LightGray, fontSize = 16.sp)
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(if (isTv) 5 else 2),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val itemContent = HistoryItemContent(items, isTv, navController, context, history)
                // Called on the class itself: the Compose compiler gives a class no bridge for the function type.
                items(items.size, key = { items[it].token }) { index -> itemContent.invoke(this, index) }
            }
        }
    }
}

/** Cancels a load still running, then shows the synced history (the local one when signed out). */
internal fun loadHistory(
    scope: CoroutineScope,
    historyLoadJob: MutableState<Job?>,
    context: Context,
    isLoading: MutableState<Boolean>,
    history: MutableState<List<Movie>>,
) {
    readHistoryLoadJob(historyLoadJob)?.cancel()
    historyLoadJob.value = scope.launch {
        isLoading.value = true
        try {
            syncWatchHistory(context, history)
        } finally {
            isLoading.value = false
        }
    }
}

internal fun readHistory(history: MutableState<List<Movie>>): List<Movie> = history.value

internal fun writeHistory(history: MutableState<List<Movie>>, value: List<Movie>) {
    history.value = value
}

internal fun readHistoryLoadJob(historyLoadJob: MutableState<Job?>): Job? = historyLoadJob.value

@Composable
fun HistoryPremiumMovieCard(
    movie: Movie,
    isTv: Boolean,
    onClick: () -> Unit,
    onRemoveClick: () -> Unit,
) {
    Box {
        MovieCard(movie, onClick, isTv = isTv)
        IconButton(onClick = onRemoveClick, modifier = Modifier.align(Alignment.TopEnd)) {
            Icon(Icons.Default.Close, contentDescription = "Удалить из истории", tint = Color.White)
        }
    }
}

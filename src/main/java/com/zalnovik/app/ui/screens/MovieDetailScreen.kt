/*
 * Shows one film or serial by token. It waits until the view model holds a detail with that same
 * token, then records history and continue-watching and loads similar films, comments, people and
 * the user's rating. The page is a header plus a LazyColumn with one row per entry of a section
 * list, and that list is rebuilt from whatever has loaded so far. Comment, rating, share and play
 * state live in MovieDetailScreen and go down to the section rows as plain values and callbacks.
 * Choosing a link to play opens a choice dialog, which leads either to PlayerActivity or to the
 * "player/" route.
 */
package com.zalnovik.app.ui.screens

import android.content.res.Configuration
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.zalnovik.app.PlayerActivity
import com.zalnovik.app.data.auth.AllaAuthManager
import com.zalnovik.app.data.model.Actor
import com.zalnovik.app.data.model.ActorRoutes
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.ui.components.MovieCard
import com.zalnovik.app.data.model.MovieCast
import com.zalnovik.app.data.model.MovieDetail
import com.zalnovik.app.data.repository.ColapsDomainRepository
import com.zalnovik.app.data.repository.MovieRepository
import com.zalnovik.app.ui.components.PlayerChoiceDialog
import com.zalnovik.app.ui.theme.NetflixRed
import com.zalnovik.app.utils.CommentsManager
import com.zalnovik.app.utils.FavoritesManager
import com.zalnovik.app.utils.HistoryManager
import com.zalnovik.app.utils.RatingsManager
import com.zalnovik.app.utils.StatsManager
import com.zalnovik.app.viewmodel.MovieDetailViewModel
import com.zalnovik.app.viewmodel.toPopularMovie
import com.zalnovik.app.watchFiveMinutes
import java.net.URLEncoder
import kotlinx.coroutines.launch

/**
 * Gold accent for the rating line, selected chips, selected season cards, comment authors and
 * status text.
 */
private val DetailGold = Color(0xFFD6A84F)
/**
 * Dark fill behind the hero box, chips, cards and the rating dialog.
 */
private val DetailPanel = Color(0xFF16161A)
/**
 * White at 62% opacity for secondary text such as the original name, the year line and empty or
 * error notes.
 */
private val DetailMuted = Color.White.copy(alpha = 0.62f)

/**
 * The film page: info, hero video and trailer, watch (translations and player choice), seasons
 * and episodes, people, comments, similar films; the user's rating, favourite and share.
 * Opening it adds the film to history and to the continue-watching list.
 */
@Composable
fun MovieDetailScreen(navController: NavController, token: String) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Counts as TV if the device has the leanback feature or its UI mode is television.
    val isTv = context.packageManager.hasSystemFeature("android.software.leanback") ||
        (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the flows
    // collected below survive recomposition.
    val viewModel: MovieDetailViewModel = viewModel()
    // Kept for the whole composition and used only for the cast request.
    val repository = remember { MovieRepository() }
    val scope = rememberCoroutineScope()
    // May still hold the detail of a previous token while a new one loads; the token check further
    // down filters that out.
    val loaded by viewModel.movie.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val trailerUrl by viewModel.trailerUrl.collectAsState()
    val similarMovies by viewModel.similarMovies.collectAsState()

    // This state and the three lines below are keyed on token, so opening another film resets
    // cast, season, favourite flag and rating.
    var cast by remember(token) { mutableStateOf(MovieCast()) }
    var selectedSeason by remember(token) { mutableIntStateOf(0) }
    // Read from FavoritesManager once per token, then read again after each toggle.
    var favorite by remember(token) { mutableStateOf(FavoritesManager.isFavorite(context, token)) }
    var ratingInfo by remember(token) { mutableStateOf<RatingsManager.RatingInfo?>(null) }
    var showRating by remember { mutableStateOf(false) }
    var ratingLoading by remember { mutableStateOf(false) }
    var ratingMessage by remember { mutableStateOf("") }
    // A non-null value opens the player choice dialog; every action of that dialog sets it back to
    // null.
    var playUrl by remember { mutableStateOf<String?>(null) }
    var shareMessage by remember { mutableStateOf("") }

    var comments by remember(token) { mutableStateOf<List<CommentsManager.Comment>>(emptyList()) }
    var commentsLoading by remember { mutableStateOf(false) }
    var commentsError by remember { mutableStateOf("") }
    // Pages are 1-based, and the value is taken from the result rather than from the page that was
    // requested.
    var commentsPage by remember { mutableIntStateOf(1) }
    var commentsTotalPages by remember { mutableIntStateOf(0) }
    var commentsTotalCount by remember { mutableIntStateOf(0) }
    var commentText by remember { mutableStateOf("") }
    var commentSending by remember { mutableStateOf(false) }
    // When set, sending becomes a reply to this comment's id, and the composer shows a cancel row.
    var replyTo by remember { mutableStateOf<CommentsManager.Comment?>(null) }
    var commentStatus by remember { mutableStateOf("") }

    // Attached to the Watch button. Together with the requester below, it links D-pad Down from
    // Watch into the first section and Up from that section back to Watch.
    val watchFocusRequester = remember { FocusRequester() }
    val firstContentFocusRequester = remember { FocusRequester() }

    // Sets the loading flag and suspends on getComments. On success it replaces the list and all
    // paging numbers. On failure it keeps the old list and sets only the error, with a fixed
    // message when the result carries none. Each call is a separate coroutine, so overlapping
    // calls are not serialised.
    fun loadComments(page: Int) {
        scope.launch {
            commentsLoading = true
            val result = CommentsManager.getComments(token, page)
            commentsLoading = false
            if (result.success) {
                comments = result.comments
                commentsPage = result.page
                commentsTotalPages = result.totalPages
                commentsTotalCount = result.totalCount
                commentsError = ""
            } else {
                commentsError = result.message ?: "Не удалось загрузить комментарии"
            }
        }
    }

    // Sits before the early return, so the detail and trailer requests start even while the
    // placeholder is showing, and again whenever the token changes.
    LaunchedEffect(token) {
        viewModel.loadMovieDetail(token)
        viewModel.loadTrailer(token)
    }

    // A detail whose token differs from this screen's is treated as not loaded yet.
    val movie = loaded?.takeIf { it.token == token }
    if (movie == null) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            // The spinner shows while loading and also while no error is set. The error view
            // therefore appears only when loading has ended with an error.
            if (isLoading || error == null) {
                CircularProgressIndicator(color = NetflixRed)
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error.orEmpty(), color = Color.White, fontSize = 18.sp)
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Retry asks again for the detail only; the trailer request is not
                        // repeated.
                        Button(onClick = { viewModel.loadMovieDetail(token) }) { Text("Повторить") }
                        Button(onClick = { navController.popBackStack() }) { Text("Назад") }
                    }
                }
            }
        }
        // Nothing below is composed until a matching movie exists, so the effects and layout that
        // follow never see a null movie.
        return
    }

    // Runs once per film token, in order within one coroutine. The sorted season list supplies the
    // default season (0 for a film). The comment load is launched on its own and does not block.
    // The cast request finishes before the rating request starts.
    LaunchedEffect(movie.token) {
        HistoryManager.addToHistory(context, movie.toPopularMovie())
        addToContinueWatching(context, movie.token)
        selectedSeason = movie.seasons.orEmpty().sortedWith(SeasonNumberComparator()).firstOrNull()?.seasonNumber ?: 0
        // The catalogue filters on one genre; the detail lists them comma-joined.
        viewModel.loadSimilarMovies(movie.genre?.substringBefore(",")?.trim(), movie.name.orEmpty(), movie.token)
        loadComments(1)
        // A null cast falls back to an empty MovieCast, which keeps the TEAM section out of the
        // list.
        cast = repository.getMovieCast(movie.token) ?: MovieCast()
        ratingInfo = RatingsManager.getRating(movie.token)
    }
    // Kept in its own effect so the loads above do not delay it. It is cancelled when the token
    // changes or the screen leaves composition.
    LaunchedEffect(movie.token) { watchFiveMinutes(movie.name.orEmpty()) }

    val title = movie.name.orEmpty()
    // A title counts as a serial exactly when it has at least one season.
    val isSerial = !movie.seasons.isNullOrEmpty()
    // Rebuilt on each recomposition. INFO and COMMENTS are always present. SEASONS and EPISODES
    // appear only for serials, TEAM appears once any cast or director has loaded, and SIMILAR
    // appears once the list is non-empty. Example: a film with cast and no similar titles gives
    // INFO, TEAM, COMMENTS. The row indices below point into this list.
    val sections = buildList {
        add(TvMovieDetailSection.INFO)
        if (isSerial) { add(TvMovieDetailSection.SEASONS); add(TvMovieDetailSection.EPISODES) }
        if (cast.cast.isNotEmpty() || cast.directors.isNotEmpty()) add(TvMovieDetailSection.TEAM)
        add(TvMovieDetailSection.COMMENTS)
        if (similarMovies.isNotEmpty()) add(TvMovieDetailSection.SIMILAR)
    }
    // While the request runs, ratingLoading disables the delete button in the dialog. A non-null
    // result replaces ratingInfo and closes the dialog. A null result keeps the dialog open with
    // an error message.
    val onRate: (Int) -> Unit = { value ->
        scope.launch {
            ratingLoading = true
            // 0 is the remove action of the dialog.
            val result = if (value == 0) RatingsManager.removeRating(movie.token) else RatingsManager.setRating(movie.token, value)
            ratingLoading = false
            if (result != null) {
                ratingInfo = result
                ratingMessage = ""
                showRating = false
            } else {
                ratingMessage = "Не удалось сохранить оценку"
            }
        }
    }

    // The test tag lets UI tests find the scrolling page.
    LazyColumn(Modifier.fillMaxSize().background(Color.Black).testTag("movie-detail")) {
        item {
            // The hero is the first lazy item, so it scrolls away with the content.
            DetailHero(movie, isTv, onBack = { navController.popBackStack() })
        }
        item {
            Column(Modifier.padding(horizontal = 16.dp)) {
                Text(title, color = Color.White, fontSize = if (isTv) 32.sp else 24.sp, fontWeight = FontWeight.Black)
                // Shown only when present, non-blank and different from the title.
                movie.originalName?.takeIf { it.isNotBlank() && it != title }?.let { Text(it, color = DetailMuted, fontSize = 14.sp) }
                // Missing or blank parts are dropped before joining. Example: year 2020 and
                // category "Film" give "2020 · Film".
                Text(
                    listOfNotNull(movie.year?.toString(), movie.categoryName).filter { it.isNotBlank() }.joinToString(" · "),
                    color = DetailMuted, fontSize = 14.sp
                )
                // Each source appears only when its value is above 0, formatted to one decimal
                // with the default locale's separator. The last entry is the app's own average
                // from RatingsManager.
                Text(
                    listOfNotNull(
                        movie.ratingKp?.takeIf { it > 0 }?.let { "КП %.1f".format(it) },
                        movie.ratingImdb?.takeIf { it > 0 }?.let { "IMDb %.1f".format(it) },
                        movie.ratingTmdb?.takeIf { it > 0 }?.let { "TMDB %.1f".format(it) },
                        ratingInfo?.averageRating?.takeIf { it > 0 }?.let { "ZalnoVik %.1f".format(it) }
                    ).joinToString("   "),
                    color = DetailGold, fontSize = 14.sp, fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(12.dp))
                // Prefers the film's own iframe, otherwise the first translation that has one.
                // With neither, there is no Watch button, and focus cannot move up from the
                // content to it.
                val mainUrl = movie.iframe ?: movie.translations?.firstNotNullOfOrNull { it.iframe }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (mainUrl != null) {
                        Button(
                            onClick = { playUrl = mainUrl },
                            modifier = Modifier.focusRequester(watchFocusRequester)
                                .focusProperties { down = firstContentFocusRequester },
                            colors = ButtonDefaults.buttonColors(containerColor = NetflixRed)
                        ) { Text("Смотреть") }
                    }
                    // The trailer starts PlayerActivity directly, with no choice dialog and no
                    // trackView call.
                    trailerUrl?.takeIf { it.isNotBlank() }?.let { url ->
                        Button(onClick = { PlayerActivity.start(context, url, "$title — трейлер") }) { Text("Трейлер") }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Removes or adds, then reports "remove" or "add" to StatsManager. The flag is
                    // read back from the manager instead of being flipped, so the label follows
                    // what was actually stored.
                    Button(onClick = {
                        if (favorite) {
                            FavoritesManager.removeFromFavorites(context, movie.token)
                            StatsManager.trackFavorite(movie.id, movie.token, "remove")
                        } else {
                            FavoritesManager.addToFavorites(context, movie.toPopularMovie())
                            StatsManager.trackFavorite(movie.id, movie.token, "add")
                        }
                        favorite = FavoritesManager.isFavorite(context, movie.token)
                    }) { Text(if (favorite) "В избранном" else "В избранное") }
                    // Clears the message left by an earlier failed save before opening the dialog.
                    Button(onClick = { ratingMessage = ""; showRating = true }) {
                        // Shows the user's own score when one is set.
                        Text(ratingInfo?.userRating?.let { "Ваша оценка: $it" } ?: "Оценить")
                    }
                    // Runs in the screen scope. Its Boolean result picks the message, which stays
                    // until the next share.
                    Button(onClick = {
                        scope.launch {
                            val sent = sendShareRequest(movie.token, title, movie.year?.toString().orEmpty(),
                                movie.poster.orEmpty(), movie.description.orEmpty())
                            shareMessage = if (sent) "Ссылка отправлена" else "Не удалось поделиться"
                        }
                    }) { Text("Поделиться") }
                }
                if (shareMessage.isNotEmpty()) Text(shareMessage, color = DetailMuted, fontSize = 13.sp)
                // Only translations with an iframe become chips. Each chip is never shown as
                // selected, and it opens the same choice dialog as Watch with its own link.
                val translations = movie.translations.orEmpty().filter { it.iframe != null }
                if (translations.isNotEmpty()) {
                    SectionTitle("Озвучка")
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(translations.size) { i ->
                            DetailChip(translations[i].name, false) { playUrl = translations[i].iframe }
                        }
                    }
                }
            }
        }
        // Built on every recomposition, holding the current values and callbacks. The arguments
        // are positional, so their order must match the constructor. Comments are always enabled
        // here, and the sign-in check is repeated on each recomposition. The focus callback is
        // wrapped in runCatching because requestFocus throws when its requester is not attached,
        // as happens when there is no Watch button.
        val itemContent = PremiumBottomContentItem(
            sections, cast, movie, isTv, isSerial, selectedSeason, { selectedSeason = it }, similarMovies,
            navController, firstContentFocusRequester, { runCatching { watchFocusRequester.requestFocus() } },
            true, AllaAuthManager.isSignedIn(), comments, commentsLoading, commentsError, commentsPage,
            commentsTotalPages, commentsTotalCount, commentText, commentSending, replyTo, commentStatus,
            { commentStatus = "" }, { commentText = it }, { replyTo = it }, { replyTo = null },
            { loadComments(it) },
            {
                // Disables the send button until the request ends. The reply target is captured
                // before the request. On success the text and reply are cleared and the current
                // page is reloaded. The status is the result's message, or empty on success, or a
                // fixed error when a failure has no message.
                scope.launch {
                    commentSending = true
                    val target = replyTo
                    val result = if (target != null) CommentsManager.replyToComment(movie.token, target.id, commentText)
                    else CommentsManager.addComment(movie.token, commentText)
                    commentSending = false
                    commentStatus = result.message ?: if (result.success) "" else "Не удалось отправить комментарий"
                    if (result.success) {
                        commentText = ""
                        replyTo = null
                        loadComments(commentsPage)
                    }
                }
            }
        )
        // Called on the class itself: the Compose compiler gives a class no bridge for the function type.
        items(sections.size) { index -> itemContent.invoke(this, index) }
    }

    // Composed outside the LazyColumn, so the dialog stays over the page whatever the scroll
    // position.
    if (showRating) {
        RatingDialog(ratingInfo, isTv, ratingLoading, ratingMessage, onRate) { showRating = false }
    }
    // Both options clear playUrl first and record a view. The first resolves the link through
    // ColapsDomainRepository in a coroutine, then starts PlayerActivity. The second navigates with
    // the link form-encoded as one route segment. Example: "a/b?x=1" becomes "a%2Fb%3Fx%3D1".
    playUrl?.let { url ->
        PlayerChoiceDialog(
            isTv = isTv,
            onDismiss = { playUrl = null },
            onPlayerOne = {
                playUrl = null
                StatsManager.trackView(movie.id, movie.token, title, movie.categoryName ?: "")
                scope.launch { PlayerActivity.start(context, ColapsDomainRepository.resolve(context, url), title) }
            },
            onPlayerTwo = {
                playUrl = null
                StatsManager.trackView(movie.id, movie.token, title, movie.categoryName ?: "")
                navController.navigate("player/" + URLEncoder.encode(url, "UTF-8"))
            }
        )
    }
}

/** Poster, with the hero video over it once it plays. */
@Composable
private fun DetailHero(movie: MovieDetail, isTv: Boolean, onBack: () -> Unit) {
    // Children of the Box are stacked in order: poster, then video, then the back button on top.
    Box(Modifier.fillMaxWidth().height(if (isTv) 360.dp else 260.dp).background(DetailPanel)) {
        AsyncImage(
            model = movie.poster,
            contentDescription = movie.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        // The video layer is added only for a non-blank MP4 link; otherwise the poster stays
        // alone.
        movie.heroVideoMp4?.takeIf { it.isNotBlank() }?.let { HeroVideo(it) }
        IconButton(onClick = onBack, modifier = Modifier.padding(8.dp)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Color.White)
        }
    }
}

/**
 * Plays a silent looping video over the poster. The video stays invisible until the listener
 * reports it ready and disappears if the listener reports a failure. The player and both flags are
 * keyed on the URL, so a new URL starts fresh.
 */
@Composable
private fun HeroVideo(url: String) {
    val context = LocalContext.current
    val videoReady = remember(url) { mutableStateOf(false) }
    val failed = remember(url) { mutableStateOf(false) }
    // Volume 0 mutes it, REPEAT_MODE_ONE loops the single item, and playWhenReady together with
    // prepare starts playback as soon as it has buffered.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            volume = 0f
            repeatMode = Player.REPEAT_MODE_ONE
            playWhenReady = true
            prepare()
        }
    }
    // The returned object is the effect's result, and its dispose runs when the player changes or
    // the hero leaves composition.
    DisposableEffect(player) {
        val listener = HeroTrailerListener(videoReady, failed)
        player.addListener(listener)
        HeroTrailerDisposable(player, listener)
    }
    // After a failure the TextureView is removed from composition, leaving only the poster.
    if (!failed.value) {
        // At alpha 0 the view stays laid out and attached to the player, so frames can arrive
        // while the poster still shows.
        AndroidView(
            factory = { TextureView(it).also { view -> player.setVideoTextureView(view) } },
            modifier = Modifier.fillMaxSize().alpha(if (videoReady.value) 1f else 0f)
        )
    }
}

/**
 * Common heading for the sections and the translation row.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 10.dp))
}

/**
 * A selected chip swaps to a gold fill with black text; otherwise it uses the dark panel with
 * white text.
 */
@Composable
private fun DetailChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(10.dp))
            .background(if (selected) DetailGold else DetailPanel)
            .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Text(text, color = if (selected) Color.Black else Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** One section of the page below the header, by TvMovieDetailSection. */
@Composable
internal fun PremiumBottomContentBody(
    section: TvMovieDetailSection,
    tvTeam: MovieCast,
    movie: MovieDetail,
    isTv: Boolean,
    isSerial: Boolean,
    selectedSeason: Int,
    onSeasonSelected: (Int) -> Unit,
    similarMovies: List<Any?>,
    navController: NavController,
    firstContentFocusRequester: FocusRequester,
    onUpFromFirstContent: () -> Unit,
    showComments: Boolean,
    commentsSignedIn: Boolean,
    comments: List<Any?>,
    commentsLoading: Boolean,
    commentsError: String,
    commentsPage: Int,
    commentsTotalPages: Int,
    commentsTotalCount: Int,
    commentText: String,
    commentSending: Boolean,
    replyToComment: CommentsManager.Comment?,
    commentStatusMessage: String,
    onCommentStatusDismiss: () -> Unit,
    onCommentTextChange: (String) -> Unit,
    onReply: (CommentsManager.Comment) -> Unit,
    onCancelReply: () -> Unit,
    onPageChange: (Int) -> Unit,
    onSendComment: () -> Unit
) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        when (section) {
            // The INFO column is focusable and owns the first-content requester. A KeyDown of
            // DirectionUp is consumed and sends focus back to Watch; every other key event passes
            // on.
            TvMovieDetailSection.INFO -> Column(
                Modifier.focusRequester(firstContentFocusRequester)
                    .onPreviewKeyEvent {
                        if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionUp) { onUpFromFirstContent(); true } else false
                    }
                    .focusable()
            ) {
                // Genres come first, then countries, split on commas, trimmed, with empty pieces
                // dropped. Example: "Drama, Comedy" and "France" give three chips, and a null
                // genre adds nothing.
                val chips = (movie.genre.orEmpty().split(",") + movie.country.orEmpty().split(","))
                    .map { it.trim() }.filter { it.isNotEmpty() }
                val chipContent = PremiumChipRowItem(chips, isTv)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(chips.size) { index -> chipContent.invoke(this, index) }
                }
                movie.description?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = Color.White.copy(alpha = 0.86f), fontSize = if (isTv) 17.sp else 15.sp)
                }
            }
            // Sorted the same way as the default selection, so the season chosen on load matches
            // the first card.
            TvMovieDetailSection.SEASONS -> if (isSerial) {
                val seasons = movie.seasons.orEmpty().sortedWith(SeasonNumberComparator())
                SectionTitle("Сезоны")
                val itemContent = SeasonsItemContent(seasons, selectedSeason, isTv, onSeasonSelected)
                LazyRow(Modifier.testTag("movie-seasons"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(seasons.size, contentType = SeasonsContentTypeLambda(SeasonsNoKey, seasons)) { index -> itemContent.invoke(this, index) }
                }
            }
            TvMovieDetailSection.EPISODES -> if (isSerial) {
                // Episodes of the season whose number equals selectedSeason. If no season matches,
                // the title still shows above an empty row.
                val episodes = movie.seasons.orEmpty().firstOrNull { it.seasonNumber == selectedSeason }?.episodes.orEmpty()
                SectionTitle("Серии · $selectedSeason сезон")
                val itemContent = EpisodeItemContent(episodes, isTv, movie, selectedSeason, context)
                LazyRow(Modifier.testTag("movie-episodes"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(episodes.size, contentType = EpisodesContentTypeLookup(EpisodesDefaultKey, episodes)) { index -> itemContent.invoke(this, index) }
                }
            }
            // On TV, directors and then cast share one LazyRow and one down-focus requester. Each
            // selection is remembered per composition of this section.
            TvMovieDetailSection.TEAM -> if (isTv) {
                val downFocusRequester = remember { FocusRequester() }
                val selectedDirector = remember { mutableStateOf("") }
                val selectedActor = remember { mutableStateOf<String?>(null) }
                SectionTitle("Съёмочная группа")
                val directors = PremiumTeamSectionItem(tvTeam.directors, selectedDirector, navController, isTv, downFocusRequester)
                val actors = PremiumTeamItemContent(tvTeam.cast, selectedActor, navController, isTv, downFocusRequester)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(tvTeam.directors.size, contentType = PremiumTeamSectionContentType(PremiumTeamSectionNoKey, tvTeam.directors)) { index -> directors.invoke(this, index) }
                    items(tvTeam.cast.size) { index -> actors.invoke(this, index) }
                }
            } else {
                // On phones, tapping a person navigates only when ActorRoutes.isValidId accepts
                // the id.
                MobileMoviePeopleSection(tvTeam.cast, tvTeam.directors) { person ->
                    if (ActorRoutes.isValidId(person.id)) navController.navigate(ActorRoutes.actor(person.id))
                }
            }
            TvMovieDetailSection.COMMENTS -> if (showComments) {
                // The list arrives as List<Any?>, so filterIsInstance drops any element that is
                // not a Comment.
                CommentsSection(
                    isTv, commentsSignedIn, comments.filterIsInstance<CommentsManager.Comment>(), commentsLoading,
                    commentsError, commentsPage, commentsTotalPages, commentsTotalCount, commentText, commentSending,
                    replyToComment, commentStatusMessage, onCommentStatusDismiss, onCommentTextChange, onReply,
                    onCancelReply, onPageChange, onSendComment
                )
            }
            TvMovieDetailSection.SIMILAR -> {
                // Same narrowing as for comments: only Movie elements are shown.
                val similar = similarMovies.filterIsInstance<Movie>()
                SectionTitle("Похожие")
                val itemContent = PremiumSimilarSectionItem(similar, isTv, navController)
                LazyRow(Modifier.testTag("movie-similar"), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(similar.size) { index -> itemContent.invoke(this, index) }
                }
            }
        }
    }
}

/**
 * Shows a header with the count, a dismissable status line, the comment tree and a pager, then a
 * composer only for signed-in users. On TV the text field stays hidden behind a button until that
 * button is pressed or a reply target is set.
 */
@Composable
private fun CommentsSection(
    isTv: Boolean,
    signedIn: Boolean,
    comments: List<CommentsManager.Comment>,
    loading: Boolean,
    error: String,
    page: Int,
    totalPages: Int,
    totalCount: Int,
    text: String,
    sending: Boolean,
    replyTo: CommentsManager.Comment?,
    status: String,
    onStatusDismiss: () -> Unit,
    onTextChange: (String) -> Unit,
    onReply: (CommentsManager.Comment) -> Unit,
    onCancelReply: () -> Unit,
    onPageChange: (Int) -> Unit,
    onSend: () -> Unit
) {
    val tvComposerOpen = remember { mutableStateOf(false) }
    val inputFocusRequester = remember { FocusRequester() }
    // Re-runs whenever the composer opens or the reply target changes.
    LaunchedEffect(tvComposerOpen.value, replyTo) { ReplyFocusRequest(replyTo, tvComposerOpen, inputFocusRequester)() }

    // The count is appended only when it is positive.
    SectionTitle(if (totalCount > 0) "Комментарии ($totalCount)" else "Комментарии")
    if (status.isNotEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(status, color = DetailGold, fontSize = 14.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = onStatusDismiss) { Text("OK") }
        }
    }
    when {
        // Only the first matching case shows: loading, then error, then empty. The list below is
        // drawn in every case.
        loading -> CircularProgressIndicator(color = NetflixRed, modifier = Modifier.size(28.dp))
        error.isNotEmpty() -> Text(error, color = DetailMuted, fontSize = 14.sp)
        comments.isEmpty() -> Text("Комментариев пока нет", color = DetailMuted, fontSize = 14.sp)
    }
    // Top-level comments start at depth 0; CommentItem recurses into replies.
    comments.forEach { comment -> CommentItem(comment, 0, onReply) }
    // The pager appears only with more than one page, and each button is disabled at its end.
    // Example: on page 1 of 3, Back is disabled and Next requests page 2.
    if (totalPages > 1) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { onPageChange(page - 1) }, enabled = page > 1) { Text("Назад") }
            Text("$page / $totalPages", color = DetailMuted)
            TextButton(onClick = { onPageChange(page + 1) }, enabled = page < totalPages) { Text("Далее") }
        }
    }
    // Only a signed-in user can write (the manager's error asks the others to sign in).
    if (!signedIn) return
    replyTo?.let {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Ответ для ${it.profile.name}", color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = onCancelReply) { Text("Отмена") }
        }
    }
    // On phones the field always shows. On TV it appears after the button is pressed or a reply is
    // chosen.
    if (isTv && !tvComposerOpen.value && replyTo == null) {
        Button(onClick = { tvComposerOpen.value = true }) { Text("Написать комментарий") }
    } else {
        // The focus requester is attached only while the field exists.
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            placeholder = { Text("Ваш комментарий") },
            modifier = Modifier.fillMaxWidth().focusRequester(inputFocusRequester)
        )
        // Disabled while a send is running, so a second press cannot send the same text twice.
        Button(onClick = onSend, enabled = !sending, modifier = Modifier.padding(vertical = 8.dp)) {
            Text(if (sending) "Отправка…" else "Отправить")
        }
    }
}

/**
 * Each level indents by 20 dp, so a reply to a reply sits at 40 dp. A blank author name falls back
 * to a fixed label. Reply passes the comment it belongs to, at any depth.
 */
@Composable
private fun CommentItem(comment: CommentsManager.Comment, depth: Int, onReply: (CommentsManager.Comment) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(start = (depth * 20).dp, top = 6.dp, bottom = 6.dp)) {
        Text(comment.profile.name.ifBlank { "Пользователь" }, color = DetailGold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(comment.text, color = Color.White, fontSize = 14.sp)
        TextButton(onClick = { onReply(comment) }) { Text("Ответить", fontSize = 12.sp) }
        comment.replies.forEach { CommentItem(it, depth + 1, onReply) }
    }
}

/** The user's rating 1..10; a set rating can be removed. */
@Composable
private fun RatingDialog(
    ratingInfo: RatingsManager.RatingInfo?,
    isTv: Boolean,
    loading: Boolean,
    message: String,
    onRate: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // Remembered once, so the chip row keeps the same list across recompositions.
    val scores = remember { (1..10).toList() }
    val firstRatingFocusRequester = remember { FocusRequester() }
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.clip(RoundedCornerShape(18.dp)).background(DetailPanel).padding(16.dp)) {
            Text("Ваша оценка", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The average line appears only when it is above 0, followed by the number of ratings.
            ratingInfo?.averageRating?.takeIf { it > 0 }?.let {
                Text("Средняя %.1f · оценок: %d".format(it, ratingInfo.ratingsCount), color = DetailMuted, fontSize = 13.sp)
            }
            Spacer(Modifier.height(12.dp))
            val chip = RatingChipContent(scores, ratingInfo, isTv, firstRatingFocusRequester, loading, onRate)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    scores.size,
                    contentType = RatingDialogContentTypeLookup(RatingDialogDefaultKey, scores)
                ) { index -> chip.invoke(this, index) }
            }
            if (message.isNotEmpty()) Text(message, color = NetflixRed, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
            Row {
                // Shown only while the user has a rating, disabled during a request. The 0 it
                // carries is the value onRate treats as removal.
                if (ratingInfo?.userRating != null) {
                    TextButton(onClick = RatingSubmitAction(onRate, 0), enabled = !loading) { Text("Удалить оценку") }
                }
                // Close only hides the dialog; a request already running still completes and
                // updates ratingInfo.
                TextButton(onClick = onDismiss) { Text("Закрыть") }
            }
        }
    }
}

/**
 * Gold text on a dark rounded pill, slightly larger on TV.
 */
@Composable
internal fun PremiumInfoChip(text: String, isTv: Boolean) {
    Text(
        text,
        color = DetailGold,
        fontSize = if (isTv) 15.sp else 13.sp,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(DetailPanel).padding(horizontal = 10.dp, vertical = 6.dp)
    )
}

/**
 * A selected card turns gold with black text; the episode count is drawn at 70% opacity.
 */
@Composable
internal fun PremiumSeasonCard(seasonNumber: Int, episodesCount: Int, isSelected: Boolean, isTv: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.width(if (isTv) 150.dp else 120.dp).clip(RoundedCornerShape(12.dp))
            .background(if (isSelected) DetailGold else DetailPanel)
            .clickable(onClick = onClick)
            .padding(12.dp)
    ) {
        val color = if (isSelected) Color.Black else Color.White
        Text("$seasonNumber сезон", color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("Серий: $episodesCount", color = color.copy(alpha = 0.7f), fontSize = 12.sp)
    }
}

/**
 * A fixed-size tile showing only the episode number; its size depends on TV or phone.
 */
@Composable
internal fun PremiumEpisodeCard(episodeNumber: Int, isTV: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(if (isTV) 140.dp else 110.dp, if (isTV) 72.dp else 56.dp).clip(RoundedCornerShape(12.dp))
            .background(DetailPanel)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text("$episodeNumber серия", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Passes straight through to MovieCard with the TV flag.
 */
@Composable
internal fun PremiumSimilarMovieCard(movie: Movie, isTv: Boolean, onClick: () -> Unit) {
    MovieCard(movie, onClick, isTv = isTv)
}

/** Director card of the TV team row (PremiumTeamSectionItem). */
@Composable
internal fun PremiumPersonCard(
    name: String,
    isTvLayout: Boolean,
    role: String,
    photoUrl: String?,
    selected: Boolean,
    onClick: (() -> Unit)?,
    downFocusRequester: FocusRequester,
    onSelectedClick: () -> Unit,
    enabled: Boolean
) {
    // A card selected before opening the person takes the focus back on return, then clears it.
    Box(Modifier.focusProperties { down = downFocusRequester }) {
        // The click is kept only when enabled is true and becomes null otherwise. Cards use the
        // horizontal layout when not in the TV layout.
        TvMoviePersonCard(name, role, photoUrl, selected, onSelectedClick, onClick?.takeIf { enabled }, horizontal = !isTvLayout)
    }
}

/** Cast card of the TV team row (PremiumTeamItemContent). */
@Composable
internal fun PremiumPersonCard(
    cleanName: String,
    isTv: Boolean,
    roleTitle: String,
    rawPhoto: String?,
    isSelected: Boolean,
    onSelect: (() -> Unit)?,
    focusRequester: FocusRequester,
    onClearSelection: () -> Unit
) = PremiumPersonCard(cleanName, isTv, roleTitle, rawPhoto, isSelected, onSelect, focusRequester, onClearSelection, true)

/**
 * Marks the actor as selected before navigating, so the card can be recognised when the user comes
 * back.
 */
internal fun authorSelectActorAction(actor: Actor, navController: NavController, selectedActor: MutableState<String?>): () -> Unit = {
    selectedActor.value = actor.id
    navController.navigate(ActorRoutes.actor(actor.id))
}

/**
 * Clears the actor selection.
 */
internal fun authorClearSelectedActorAction(selectedActor: MutableState<String?>): () -> Unit = { selectedActor.value = null }

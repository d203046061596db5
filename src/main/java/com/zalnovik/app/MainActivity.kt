/*
 * Hosts the app's single activity. It tracks connectivity, looks for a reachable server, and only
 * then hands the screen to a Compose navigation graph. onCreate reads any incoming movie link,
 * records the current internet state, registers a default-network callback and sets the content
 * before starting connectToApi. That method's coroutine updates the Compose-backed flags that
 * choose between the error screen, a spinner and the navigation graph. A token from a link waits
 * in pendingDeepLinkToken until AppNavigation is ready, navigates to it and clears it, so a link
 * that arrives before the server is found is kept.
 */
package com.zalnovik.app

import android.net.Uri
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.zalnovik.app.homepreview.PreviewMovies
import com.zalnovik.app.ui.screens.ConnectionErrorScreen
import com.zalnovik.app.ui.theme.ZalnovikAppTheme
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zalnovik.app.ui.screens.ActorScreen
import com.zalnovik.app.ui.screens.AuthScreen
import com.zalnovik.app.ui.screens.CategoryMoviesScreen
import com.zalnovik.app.ui.screens.FavoritesScreen
import com.zalnovik.app.ui.screens.HistoryScreen
import com.zalnovik.app.ui.screens.HomeScreen
import com.zalnovik.app.ui.screens.NewEpisodesScreen
import com.zalnovik.app.ui.screens.NotificationDetailScreen
import com.zalnovik.app.ui.screens.NotificationsScreen
import com.zalnovik.app.ui.screens.PlayerScreen
import com.zalnovik.app.ui.screens.PopularZalnoVikScreen
import com.zalnovik.app.ui.screens.PremiumTvStartScreen
import com.zalnovik.app.ui.screens.ProfilePremiumDetailsScreen
import com.zalnovik.app.ui.screens.ProfileScreen
import com.zalnovik.app.ui.screens.RatedMoviesScreen
import com.zalnovik.app.ui.screens.SearchScreen
import com.zalnovik.app.ui.screens.SupportScreen
import com.zalnovik.app.ui.screens.TvPremiumScreen
import com.zalnovik.app.ui.screens.premiumTvNavigation
import java.net.URLDecoder

class MainActivity : ComponentActivity() {
    // Compose state, so AppNavigation sees a link that arrives while it is shown.
    var pendingDeepLinkToken by mutableStateOf<String?>(null)
        /**
         * Only this class writes the token; other code can only reset it, through
         * clearPendingDeepLink.
         */
        private set
    /**
     * Becomes true after the first successful server check, and nothing in this class sets it back
     * to false. The error screen needs !ready, so it cannot come back once navigation is shown.
     */
    private var ready by mutableStateOf(false)
    var connectionChecking by mutableStateOf(false)
    var connectionFailed by mutableStateOf(false)
    /**
     * Passed to the error screen as isServerError: when the device reports internet but the check
     * still failed, the failure is shown as a server error.
     */
    private var internetShown by mutableStateOf(true)
    // Set when the network comes back during a check; a failed check then runs once more.
    var recoveryPending = false
    var lastObservedInternet = false

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // ConnectivityManager delivers these callbacks off the main thread, so each one moves to
        // the UI thread before touching Compose state.
        override fun onAvailable(network: Network) { runOnUiThread { refreshNetworkState() } }
        override fun onLost(network: Network) { runOnUiThread { refreshNetworkState() } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readDeepLink(intent)
        // Sets both the last-seen value and the displayed flag before the callback is registered,
        // so they hold a value before any callback arrives.
        lastObservedInternet = hasInternet()
        setInternetAvailable(lastObservedInternet)
        // If the system service is null, nothing is registered, and the state stays as it was
        // sampled above.
        getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(networkCallback)
        setContent {
            ZalnovikAppTheme {
                val showUI = remember { mutableStateOf(false) }
                // The content stays blank until showUiAfterDelay sets this flag. remember keeps
                // the flag across recompositions, and the Unit key starts the effect once.
                androidx.compose.runtime.LaunchedEffect(Unit) { showUiAfterDelay(showUI) }
                if (showUI.value) {
                    // The error screen stays while a retry runs, showing its progress.
                    if (connectionFailed && !ready) {
                        ConnectionErrorScreen(
                            isServerError = internetShown,
                            isLoading = connectionChecking,
                            onRetry = connectToApiAction(),
                            onBack = { finish() }
                        )
                    } else {
                        // Reached both before the first check finishes and after it succeeds;
                        // while ready is false, AppNavigation draws only a spinner.
                        AppNavigation(ready)
                    }
                }
            }
        }
        connectToApi()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this link instead of the launch intent.
        // readDeepLink then updates the pending token, which restarts AppNavigation's effect.
        setIntent(intent)
        readDeepLink(intent)
    }

    override fun onDestroy() {
        // unregisterNetworkCallback throws IllegalArgumentException for a callback that was never
        // registered, for example when the service was null in onCreate; runCatching absorbs that.
        runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(networkCallback) }
        super.onDestroy()
    }

    // zalnovik://movie/<token>
    private fun readDeepLink(intent: Intent?) {
        // A link that yields no token leaves any earlier pending token in place rather than
        // clearing it.
        PreviewMovies.tokenFromLink(intent?.data?.toString())?.let { pendingDeepLinkToken = it }
    }

    fun clearPendingDeepLink() {
        // Resetting to null also means the same token arriving again later counts as a state
        // change, so it navigates once more.
        pendingDeepLinkToken = null
    }

    fun hasInternet(): Boolean {
        // Returns false when the service, the active network or its capabilities are unavailable.
        // Only NET_CAPABILITY_INTERNET is checked, not whether the network was validated.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun setInternetAvailable(available: Boolean) {
        internetShown = available
    }

    fun isApiReady(): Boolean = ready

    /** Finds a working server; on success the UI is shown and the connected tasks run. */
    fun connectToApi() {
        // Set before the launch so that a retry from the error screen shows progress at once. It
        // is cleared when the check returns, whatever the result.
        connectionChecking = true
        lifecycleScope.launch {
            val connected = try {
                checkDomainConnection()
            } catch (e: Exception) {
                // Cancellation, for example when lifecycleScope ends in onDestroy, is rethrown so
                // the coroutine stops instead of being recorded as a failed connection.
                if (e is java.util.concurrent.CancellationException) throw e
                false
            }
            connectionChecking = false
            if (connected) {
                recoveryPending = false
                connectionFailed = false
                ready = true
                runConnectedTasks()
            } else {
                connectionFailed = true
                // A network recovery seen during the check earns exactly one new attempt. The flag
                // is cleared before that attempt, so a second failure stops here unless the flag
                // is set again.
                if (recoveryPending) {
                    recoveryPending = false
                    connectToApi()
                }
            }
        }
    }

    // No update source exists in the tree (no endpoint or version data to compare), so nothing is checked.
    fun checkForUpdates() {}
}

@Composable
fun AppNavigation(ready: Boolean) {
    val navController = rememberNavController()
    val context = LocalContext.current
    // Null when this is hosted outside MainActivity; no deep link is then read or cleared.
    val mainActivity = context as? MainActivity
    val pendingToken = mainActivity?.pendingDeepLinkToken
    // The NavController is remembered before this early return, so the same controller is reused
    // once ready turns true.
    if (!ready) {
        androidx.compose.foundation.layout.Box(
            modifier = androidx.compose.ui.Modifier.fillMaxSize(),
            contentAlignment = androidx.compose.ui.Alignment.Center
        ) {
            androidx.compose.material3.CircularProgressIndicator(
                modifier = androidx.compose.ui.Modifier.size(48.dp),
                color = Color.Red
            )
        }
        return
    }
    // Keyed on the token. For example, when "abc" arrives the graph goes to movie/abc, and
    // clearing the token sets it to null, which relaunches the effect with nothing to do.
    // launchSingleTop avoids pushing a second movie entry when one is already on top.
    LaunchedEffect(pendingToken) {
        if (!pendingToken.isNullOrBlank()) {
            navController.navigate("movie/$pendingToken") {
                launchSingleTop = true
            }
            mainActivity?.clearPendingDeepLink()
        }
    }
    NavHost(navController, startDestination = "home") {
        composable("home") {
            HomeScreen(navController)
        }
        composable("tv") {
            PremiumTvStartScreen(navController)
        }

        composable("tv_premium") {
            TvPremiumScreen(navController)
        }
        premiumTvNavigation(navController)
        composable("search") {
            SearchScreen(navController)
        }
        composable("my") {
            FavoritesScreen(navController)
        }
        composable("profile_iptv_premium") {
            ProfilePremiumDetailsScreen(navController)
        }
        composable("profile") {
            ProfileScreen(navController)
        }
        composable("support") {
            SupportScreen(navController)
        }
        composable("auth") {
            AuthScreen(
                false,
                onAuthSuccess = { navController.popBackStack() },
                onBack = { navController.popBackStack() },
                modifier = androidx.compose.ui.Modifier.fillMaxSize()
            )
        }
        composable("favorites") {
            FavoritesScreen(navController)
        }
        composable("history") {
            HistoryScreen(navController)
        }
        composable("rated_movies") {
            RatedMoviesScreen(navController)
        }
        composable("notifications") {
            NotificationsScreen(navController)
        }
        composable(
            route = "notification_detail/{notificationId}"
        ) { backStackEntry ->
            val notificationId = backStackEntry.arguments?.getString("notificationId")?.toIntOrNull() ?: 0
            NotificationDetailScreen(navController, notificationId)
        }
        composable(
            route = "category/genre/{genre}"
        ) { backStackEntry ->
            val encodedGenre = backStackEntry.arguments?.getString("genre").orEmpty()
            // The genre segment is decoded, so "Sci%20Fi" arrives as "Sci Fi". An empty or blank
            // result is passed as null, which means no genre filter.
            val decodedGenre = Uri.decode(encodedGenre)
            CategoryMoviesScreen(
                navController = navController,
                categorySlug = "movie",
                viewModel = androidx.lifecycle.viewmodel.compose.viewModel(),
                genreName = decodedGenre.ifBlank { null }
            )
        }
        composable("category/{categorySlug}") { backStackEntry ->
            val categorySlug = backStackEntry.arguments?.getString("categorySlug").orEmpty()
            // A missing slug reaches the screen as an empty string rather than null.
            CategoryMoviesScreen(navController, categorySlug)
        }
        composable("actor/{id}") { backStackEntry ->
            val actorId = backStackEntry.arguments?.getString("id").orEmpty()
            ActorScreen(navController, actorId)
        }
        composable("movie/{token}") { backStackEntry ->
            val token = backStackEntry.arguments?.getString("token").orEmpty()
            com.zalnovik.app.ui.screens.MovieDetailScreen(navController, token)
        }
        composable("new_episodes") {
            NewEpisodesScreen(navController)
        }
        composable("popular_all") {
            PopularZalnoVikScreen(navController)
        }
        composable("category/popular") {
            CategoryMoviesScreen(navController, "popular")
        }
        composable(
            "player/{url}"
        ) { backStackEntry ->
            val encodedUrl = backStackEntry.arguments?.getString("url") ?: ""
            // Form decoding turns "a%2Fb+c" into "a/b c", so a literal '+' in the address has to
            // arrive encoded as %2B.
            val decodedUrl = URLDecoder.decode(encodedUrl, "UTF-8")
            PlayerScreen(navController, decodedUrl)
        }
    }
}

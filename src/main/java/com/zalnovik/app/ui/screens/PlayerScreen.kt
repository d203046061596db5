/*
 * Shows a full-screen WebView that loads the given URL beneath a black top bar whose back button
 * navigates up. PlayerScreen supplies the scaffold, and WebViewPlayer builds and configures the
 * WebView once, inside the AndroidView factory.
 */
package com.zalnovik.app.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    navController: NavController,
    url: String,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title =
                    { Text("Streaming", fontWeight = FontWeight.Bold, color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(Icons.Default.ArrowBack, "Kembali", tint = Color.White)
                    }
                },
                colors =
                    TopAppBarDefaults.topAppBarColors(containerColor = Color.Black),
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The scaffold padding keeps the web content below the top bar.
            WebViewPlayer(url = url)
        }
    }
}

@Composable
fun WebViewPlayer(url: String) {
    // The factory runs only once and there is no update block, so a later change of url does not
    // reload the page.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    // Overview mode with a wide viewport lays the page out at its own width, then
                    // scales it to fit.
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    setSupportZoom(true)
                    // Pinch zoom works while the on-screen zoom buttons stay hidden.
                    builtInZoomControls = true
                    displayZoomControls = false
                }
                // A plain WebViewClient keeps link loads inside this WebView.
                webViewClient = WebViewClient()
                loadUrl(url)
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

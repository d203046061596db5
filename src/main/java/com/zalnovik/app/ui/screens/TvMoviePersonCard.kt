/*
 * Renders one focusable cast-member tile, either as a vertical card or as a wide horizontal row,
 * chosen by horizontal. Both layouts share one modifier chain that carries the background, border,
 * focus wiring and click handling. They also share the avatar and text slots, which are defined as
 * local composable lambdas. When restoreFocus is true, a lifecycle-bound effect requests focus for
 * this tile once the screen is resumed and a frame has passed, then reports success through
 * onFocusRestored. The focus state sets the gradient start colour, the border width and the border
 * colour.
 */
package com.zalnovik.app.ui.screens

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zalnovik.app.AppConfig
import com.zalnovik.app.data.model.actorPhotoUrl
import kotlinx.coroutines.awaitCancellation

/**
 * Кнопка актёра: круглое фото/аватар на тёмной панели, имя и роль.
 *
 * Два варианта — сеткой (вертикальная карточка) и лентой (горизонтальная строка).
 */
@Composable
internal fun TvMoviePersonCard(
    name: String,
    role: String,
    profilePath: String?,
    restoreFocus: Boolean,
    onFocusRestored: () -> Unit,
    onClick: (() -> Unit)?,
    horizontal: Boolean = false
) {
    val focusRequester = remember { FocusRequester() }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // rememberUpdatedState lets the long-running effect below call the latest onFocusRestored
    // without restarting when the caller passes a new lambda.
    val currentOnFocusRestored by rememberUpdatedState(onFocusRestored)

    // The effect is keyed on restoreFocus and lifecycle, so it restarts when the flag flips or the
    // lifecycle changes; when restoreFocus becomes false, the running block is cancelled and the
    // new run returns at once.
    LaunchedEffect(restoreFocus, lifecycle) {
        if (!restoreFocus) return@LaunchedEffect
        // The block runs each time the lifecycle reaches RESUMED and is cancelled when it drops
        // below that state, so coming back to the screen retries the focus request while
        // restoreFocus is still true.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Waiting one frame lets the focusRequester modifier attach to its node before
            // requestFocus is called.
            withFrameNanos { }
            // requestFocus throws if the requester is not yet attached; runCatching swallows that,
            // so the callback fires only when the request did not throw.
            runCatching { focusRequester.requestFocus() }
                .onSuccess { currentOnFocusRestored() }
            // Keeps the block suspended so repeatOnLifecycle does not finish early; it ends only
            // when the lifecycle or a key change cancels it.
            awaitCancellation()
        }
    }

    // Set by onFocusChanged below and read while building cardModifier, so a focus change
    // recomposes the tile with the other colours.
    var isFocused by remember { mutableStateOf(false) }
    val personShape = RoundedCornerShape(20.dp)
    val context = LocalContext.current
    // May be null; in that case the avatar shows only the initial letter.
    val photoUrl = actorPhotoUrl(AppConfig.currentDomain, profilePath)
    // Rebuilt only when context or photoUrl changes; size(160) asks Coil to decode at 160 px, and
    // with crossfade off the photo appears without a fade.
    val imageRequest = remember(context, photoUrl) {
        ImageRequest.Builder(context)
            .data(photoUrl)
            .size(160)
            .crossfade(false)
            .build()
    }
    // Загрузчик фото людей из TvPeopleImages.
    val peopleImageLoader = remember(context) { TvPeopleImages.get(context) }
    // Horizontal rows are 352×144 dp and vertical cards are 176×236 dp; clip comes before
    // background so the gradient follows the rounded 20 dp shape.
    val cardModifier = (if (horizontal) {
        Modifier.size(352.dp, 144.dp)
    } else {
        Modifier.size(176.dp, 236.dp)
    })
        .clip(personShape)
        .background(
            Brush.linearGradient(
                listOf(
                    Color(if (isFocused) 0xFF521422 else 0xFF290B13),
                    Color(0xFF090809)
                )
            )
        )
        .border(
            width = if (isFocused) 2.dp else 1.dp,
            color = if (isFocused) Color(0xFFFFD54F) else Color(0xFF64151D),
            shape = personShape
        )

    // The initial is the first character after trimming, uppercased, so " anna" gives "A"; a blank
    // name gives an empty string, which leaves just the coloured circle.
    val avatarContent: @Composable () -> Unit = {
        val initial = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: ""
        // Буква-заглушка рисуется всегда; фото, если есть адрес, рисуется поверх неё.
        Box(
            modifier = Modifier
                .size(if (horizontal) 100.dp else 112.dp)
                .clip(CircleShape)
                .background(Color(0xFF300D12))
                .border(1.dp, Color(0xFFD5AD55), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = initial,
                color = Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold
            )
            // The photo is padded 2 dp inside the circle so the 1 dp gold border stays visible
            // around it.
            if (photoUrl != null) {
                AsyncImage(
                    model = imageRequest,
                    contentDescription = null,
                    imageLoader = peopleImageLoader,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(2.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }

    val textContent: @Composable () -> Unit = {
        Text(
            text = name,
            color = Color.White,
            fontSize = if (horizontal) 20.sp else 18.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = if (horizontal) TextAlign.Start else TextAlign.Center,
            lineHeight = 23.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            text = role,
            color = Color(0xFFBCB4B8),
            fontSize = 14.sp,
            textAlign = if (horizontal) TextAlign.Start else TextAlign.Center,
            lineHeight = 18.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }

    // canFocus is forced true; with onClick, clickable makes the tile focusable and clickable, and
    // without it focusable() keeps the tile reachable by D-pad with no action.
    val interactiveModifier = cardModifier
        .focusRequester(focusRequester)
        .focusProperties { canFocus = true }
        .onFocusChanged { isFocused = it.isFocused }
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier.focusable())

    // In both branches the padding is added after the interactive chain, so it insets the content
    // inside the fixed-size bordered card instead of enlarging it.
    if (horizontal) {
        Row(
            modifier = interactiveModifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            avatarContent()
            // weight(1f) gives the text column the width left between the avatar and the arrow, so
            // long names and roles ellipsize instead of pushing the arrow out of the row.
            Column(modifier = Modifier.weight(1f)) { textContent() }
            Text("›", color = Color(0xFFE53945), fontSize = 28.sp)
        }
    } else {
        Column(
            modifier = interactiveModifier.padding(horizontal = 10.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            avatarContent()
            Spacer(modifier = Modifier.height(12.dp))
            textContent()
        }
    }
}

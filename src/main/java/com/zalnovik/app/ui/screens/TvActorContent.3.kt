package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.data.model.Actor
import com.zalnovik.app.ui.theme.NetflixRed

private val TvActorGold = Color(0xFFFFD54F)
@Composable
private fun LazyItemScope.TvActorItem(
    actor: Actor?,
    aliases: List<String>,
    biographyText: String,
    biographyToggleFocusRequester: FocusRequester,
    biographyModeFocusRequester: FocusRequester,
    biographyExpandedState: MutableState<Boolean>
) {
    // Expansion state lives in the caller's MutableState, so it outlives this item if the list
    // recycles or recomposes it.
    var isBiographyExpanded by biographyExpandedState
    // With no actor, nothing is drawn at all.
    if (actor != null) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(TvActorGradient)
                .border(1.dp, NetflixRed.copy(alpha = 0.45f), RoundedCornerShape(20.dp))
                .padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .requiredSize(264.dp, 352.dp)
                    .testTag("tv-actor-portrait")
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF160203))
                    .border(1.dp, TvActorGold.copy(alpha = 0.8f), RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Shows the first character of the trimmed name, or an empty text when the
                    // name is blank, so an empty name never throws here.
                    Text(actor.name.trim().firstOrNull()?.toString().orEmpty(), color = TvActorGold, fontSize = 54.sp)
                    Text("Нет фотографии", color = TvActorMuted, fontSize = 12.sp)
                }
                // Drawn after the placeholder column in the same Box, so the photo covers the
                // initial and the "no photo" label; those stay visible only where the photo draws
                // nothing.
                ActorPhoto(
                    photo = actor.photo,
                    name = actor.name,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(3.dp)
                        .clip(RoundedCornerShape(13.dp)),
                    enableZoom = true
                )
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Text("ZALNOVIK • ПЕРСОНЫ", color = NetflixRed, fontSize = 12.sp, letterSpacing = 2.sp)
                Text(actor.name, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold, lineHeight = 38.sp)
                if (aliases.isNotEmpty()) {
                    Text(aliases.joinToString(" · "), color = TvActorMuted, fontSize = 17.sp)
                }
                // A blank biography hides both the preview and the toggle.
                if (biographyText.isNotBlank()) {
                    // The four-line preview is hidden once expanded, so the text never appears
                    // twice.
                    if (!isBiographyExpanded) {
                        Text(
                            text = biographyText,
                            modifier = Modifier.testTag("tv-biography-preview"),
                            color = TvActorMuted,
                            fontSize = 17.sp,
                            lineHeight = 26.sp,
                            maxLines = 4,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The toggle always renders while a biography exists; pressing up from it
                    // moves focus to the biography mode control rather than wherever default
                    // search would land.
                    TvActorAction(
                        label = if (isBiographyExpanded) "Свернуть биографию" else "Полная биография",
                        modifier = Modifier
                            .testTag("tv-biography-toggle")
                            .focusRequester(biographyToggleFocusRequester)
                            .focusProperties { up = biographyModeFocusRequester },
                        onClick = { isBiographyExpanded = !isBiographyExpanded }
                    )
                    if (isBiographyExpanded) {
                        // Paragraphs are split on blank lines and whitespace-only pieces are
                        // dropped; each kept paragraph is then cut into pieces of at most 600
                        // characters, so a 1,500-character paragraph becomes three texts of 600,
                        // 600 and 300. Cuts fall at fixed character counts, not at word
                        // boundaries.
                        biographyText.split("\n\n")
                            .filter { it.isNotBlank() }
                            .forEach { paragraph ->
                                // Длинные абзацы выводятся отдельными текстами по 600 символов.
                                paragraph
                                    .chunked(600)
                                    .forEach { chunk -> TvActorReadingText(chunk) }
                            }
                    }
                }
            }
        }
    }
}

/*
 * Shows a full-screen premium catalogue error with a painted background, an emblem, the error text
 * and one or two action buttons, in a TV column or a phone column. PremiumCatalogErrorCard creates
 * one FocusRequester and passes it to PremiumErrorActions, which attaches it to the primary button
 * and asks for focus on TV once composed. Whether the message splits into two lines depends on
 * error.message matching a fixed string, while the buttons shown depend on error.accessDenied.
 * PremiumCatalogSubscriptionQr hosts its own small NavHost with premium and auth routes.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zalnovik.app.data.premium.PremiumCatalogError

/**
 * Gold accent shared by the emblem border, crown tint and button borders and fills.
 */
private val ErrorGold = Color(0xFFE6BC62)
/**
 * Base background; also fills the circle behind the error badge so the badge stands out over the
 * emblem.
 */
private val ErrorBlack = Color(0xFF0B0A0D)

/** Экран ошибки premium-каталога. */
@Composable
fun PremiumCatalogErrorCard(
    error: PremiumCatalogError,
    isTv: Boolean,
    onRetry: () -> Unit,
    onManage: () -> Unit,
) {
    // Remembered across recompositions so the primary button and the focus request in
    // PremiumErrorActions refer to the same requester.
    val primaryFocus = remember { FocusRequester() }
    // True only on an exact match with this full message, including its ending "Проверьте
    // подписку.". That ending is passed as the suffix below, so PremiumErrorMessage can show it as
    // a separate line.
    val isAccessDenied = error.message == "Ключ Premium недействителен или доступ к нему ограничен. Проверьте подписку."

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(ErrorBlack)
            .testTag("premium_catalog_error"),
    ) {
        // Decorative layer sized to the outer box, drawn before the content so it sits underneath.
        Canvas(modifier = Modifier.matchParentSize()) {
            // Glow near the left edge: on a 1920×1080 screen the centre is (153.6, 388.8) and the
            // radius is 0.8 × 1920 = 1536 px.
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFF301018), Color.Transparent),
                    center = Offset(size.width * 0.08f, size.height * 0.36f),
                    radius = size.maxDimension * 0.80f,
                ),
            )
            // Second glow anchored at the right edge, 90% down, with a smaller radius of 0.65 ×
            // the larger side.
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFF241017), Color.Transparent),
                    center = Offset(size.width, size.height * 0.9f),
                    radius = size.maxDimension * 0.65f,
                ),
            )
            // Four faint curves stacked from 62% of the height in steps of 6.5% (62%, 68.5%, 75%,
            // 81.5%), each one more transparent. Alpha goes 0.10, 0.085, 0.07, 0.055.
            repeat(4) { index ->
                val y = size.height * (0.62f + index * 0.065f)
                val path = Path().apply {
                    // Starting at −10% and ending at 110% of the width puts the curve ends off
                    // screen, so no end caps are visible.
                    moveTo(-size.width * 0.10f, y)
                    cubicTo(
                        size.width * 0.28f,
                        y - size.height * 0.34f,
                        size.width * 0.60f,
                        y + size.height * 0.42f,
                        size.width * 1.10f,
                        y - size.height * 0.10f,
                    )
                }
                drawPath(
                    path = path,
                    color = Color(0xFF9C4247).copy(alpha = 0.10f - index * 0.015f),
                    style = Stroke(width = 1.dp.toPx()),
                )
            }
        }

        // Inner constraints give maxHeight after system bars and the outer padding, so the scroll
        // box below can use it as a minimum height.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(if (isTv) 40.dp else 24.dp),
        ) {
            // A minimum height equal to the viewport keeps short content centred vertically, while
            // taller content can still scroll.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = maxHeight),
                contentAlignment = Alignment.Center,
            ) {
                // TV layout is wider (up to 680 dp) and holds the actions in a narrower 560 dp box
                // aligned to the top start.
                if (isTv) {
                    Column(
                        modifier = Modifier
                            .widthIn(max = 680.dp)
                            .fillMaxWidth()
                            .testTag("premium_error_tv"),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        PremiumErrorEmblem(isTv = true)
                        // The last argument sets the message's own TV flag, so the text uses the
                        // centred phone styling in both layouts.
                        PremiumErrorMessage(error, isAccessDenied, "Проверьте подписку.", false)
                        Box(
                            modifier = Modifier
                                .widthIn(max = 560.dp)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            PremiumErrorActions(
                                error = error,
                                isTv = true,
                                primaryFocus = primaryFocus,
                                onManage = onManage,
                                onRetry = onRetry,
                            )
                        }
                    }
                } else {
                    Column(
                        modifier = Modifier
                            .widthIn(max = if (isTv) 560.dp else 440.dp)
                            .fillMaxWidth()
                            .testTag("premium_error_vertical"),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(24.dp),
                    ) {
                        PremiumErrorEmblem(isTv)
                        PremiumErrorMessage(error, isAccessDenied, "Проверьте подписку.", false)
                        PremiumErrorActions(
                            error = error,
                            isTv = isTv,
                            primaryFocus = primaryFocus,
                            onManage = onManage,
                            onRetry = onRetry,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PremiumErrorEmblem(isTv: Boolean) {
    // The outer box is the emblem size; the badge is offset 6 dp past its bottom-end corner, so it
    // overhangs the rounded tile.
    Box(
        modifier = Modifier.size(if (isTv) 120.dp else 100.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Rounded tile with a dark diagonal gradient and a faint gold border; the crown is centred
        // on it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        colors = listOf(Color(0xFF292126), Color(0xFF141216)),
                    ),
                    RoundedCornerShape(28.dp),
                )
                .border(1.dp, ErrorGold.copy(alpha = 0.22f), RoundedCornerShape(28.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = PremiumCrown,
                contentDescription = "Premium",
                modifier = Modifier.size(if (isTv) 70.dp else 55.dp),
                tint = ErrorGold,
            )
        }
        // Error badge layered over the tile's corner; the black circular background separates it
        // from the tile edge.
        Icon(
            imageVector = Icons.Default.Error,
            contentDescription = "Ошибка доступа",
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(x = 6.dp, y = 6.dp)
                .size(if (isTv) 42.dp else 28.dp)
                .background(ErrorBlack, RoundedCornerShape(50)),
            tint = Color(0xFFC95159),
        )
    }
}

@Composable
private fun PremiumErrorMessage(
    error: PremiumCatalogError,
    isAccessDenied: Boolean,
    accessDeniedSuffix: String,
    isTv: Boolean,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = if (isTv) Alignment.Start else Alignment.CenterHorizontally,
    ) {
        Text(
            text = if (isAccessDenied) {
                // removeSuffix takes off the suffix only together with its leading space, so the
                // bold line keeps only the text before it. Otherwise the whole message is shown as
                // is.
                error.message.removeSuffix(" $accessDeniedSuffix")
            } else error.message,
            color = Color(0xFFF7F4F1),
            fontSize = if (isTv) 32.sp else 27.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = if (isTv) TextAlign.Start else TextAlign.Center,
            lineHeight = if (isTv) 40.sp else 35.sp,
        )
        // Second, smaller grey line appears only when the message was split above.
        if (isAccessDenied) {
            Text(
                text = accessDeniedSuffix,
                color = Color(0xFFA6A0A5),
                fontSize = 16.sp,
                textAlign = if (isTv) TextAlign.Start else TextAlign.Center,
            )
        }
    }
}

@Composable
private fun PremiumErrorActions(
    error: PremiumCatalogError,
    isTv: Boolean,
    primaryFocus: FocusRequester,
    onManage: () -> Unit,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // With access denied, the primary action opens subscription management with the crown icon
        // and retry becomes a second button. Otherwise retry is the only button.
        CatalogErrorButton(
            text = if (error.accessDenied) "Управление подпиской" else "Повторить",
            icon = if (error.accessDenied) PremiumCrown else Icons.Default.Refresh,
            modifier = Modifier.focusRequester(primaryFocus),
            primary = true,
            isTv = isTv,
            onClick = if (error.accessDenied) onManage else onRetry,
        )
        if (error.accessDenied) {
            CatalogErrorButton(
                text = "Повторить",
                icon = Icons.Default.Refresh,
                modifier = Modifier,
                primary = false,
                isTv = isTv,
                onClick = onRetry,
            )
        }
    }

    // Runs after composition, when the focus requester is attached to the primary button. Keyed on
    // error and isTv, so a new error moves focus back to the primary action. Focus is never
    // requested on phones.
    LaunchedEffect(error, isTv) {
        if (isTv) primaryFocus.requestFocus()
    }
}

@Composable
private fun CatalogErrorButton(
    text: String,
    icon: ImageVector,
    modifier: Modifier,
    primary: Boolean,
    isTv: Boolean,
    onClick: () -> Unit,
) {
    // Tracks focus locally to restyle the button; it is set by onFocusChanged, which must come
    // before border and padding so they read the current value.
    var focused by remember { mutableStateOf(false) }
    // The border plus inner padding total 4 dp unfocused (1 + 3) and 8 dp focused (3 + 5). The
    // fill background is drawn inside that gap.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag(if (primary) "premium_error_primary" else "premium_error_retry")
            .onFocusChanged { focused = it.isFocused }
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = when {
                    // A focused button gets a brighter, thicker outline whether primary or not,
                    // since on TV this is the only cue for which one will be pressed.
                    focused -> Color(0xFFFFDF96)
                    primary -> ErrorGold.copy(alpha = 0.75f)
                    else -> ErrorGold.copy(alpha = 0.50f)
                },
                shape = RoundedCornerShape(16.dp),
            )
            .padding(if (focused) 5.dp else 3.dp)
            .background(
                if (primary) Brush.horizontalGradient(listOf(Color(0xFFF1D18A), ErrorGold))
                else Brush.horizontalGradient(listOf(Color(0xFF221C20), Color(0xFF19161B))),
                RoundedCornerShape(12.dp),
            )
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = if (isTv) 64.dp else 54.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dark foreground on the gold primary fill, gold foreground on the dark secondary fill.
        val foreground = if (primary) Color(0xFF20170A) else ErrorGold
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(if (isTv) 26.dp else 22.dp),
            tint = foreground,
        )
        Spacer(modifier = Modifier.width(12.dp))
        // The weight with fill = false lets a long label shrink and wrap inside the row instead of
        // pushing the icon out, while a short label keeps its natural width and stays centred.
        Text(
            text = text,
            modifier = Modifier.weight(1f, fill = false),
            color = foreground,
            fontSize = if (isTv) 20.sp else 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun PremiumCatalogSubscriptionQr(
    onBack: () -> Unit,
) {
    // The nav controller is local to this composable, so these routes form a separate back stack
    // from any outer navigation.
    val nav = rememberNavController()
    // Starts on the profile premium details route; onBack is passed only to that screen.
    NavHost(navController = nav, startDestination = "profile_iptv_premium") {
        composable("profile_iptv_premium") {
            ProfilePremiumDetailsScreen(nav, onBack = onBack)
        }
        composable("tv_premium") { TvPremiumScreen(nav) }
        // Extension on the NavGraphBuilder that adds further destinations to this same graph with
        // the same controller.
        premiumTvNavigation(nav)
        // Auth destination built with isTv = false; both back and successful sign-in pop it off
        // this local stack.
        composable("auth") {
            AuthScreen(
                isTv = false,
                onBack = { nav.popBackStack() },
                onAuthSuccess = { nav.popBackStack() },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

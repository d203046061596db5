package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.data.model.FilterParams
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.ui.theme.NetflixRed

/**
 * This is white at 62% opacity, used for secondary text.
 */
private val PremiumMuted = Color.White.copy(alpha = 0.62f)

/**
 * The large flag switches every size together: the logo goes from 76dp to 96dp, its corners from
 * 22dp to 26dp and the letter from 48sp to 62sp. The title goes from 21sp to 28sp.
 */
@Composable
private fun PremiumCategoryEmpty(large: Boolean) { Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) { PremiumAllaLogo(if(large)96.dp else 76.dp, if(large)26.dp else 22.dp, if(large)62.sp else 48.sp); Spacer(Modifier.height(24.dp)); Text("Фильмы не найдены", color=Color.White, fontSize=(if(large)28 else 21).sp, fontWeight=FontWeight.Black); Spacer(Modifier.height(8.dp)); Text("Попробуйте изменить фильтры", color=PremiumMuted, fontSize=(if(large)17 else 13).sp, maxLines=2) } }

/**
 * Shadow comes before clip so the red glow draws outside the rounded shape instead of being cut
 * off. The overlay Box follows the Text, so its light-to-dark sheen covers the letter too. The
 * radial gradient radius is a fixed 120 pixels at every logo size.
 */
@Composable
private fun PremiumAllaLogo(size: Dp, cornerRadius: Dp, fontSize: TextUnit) { Box(Modifier.size(size).shadow(18.dp, RoundedCornerShape(cornerRadius), ambientColor=NetflixRed.copy(alpha=.35f), spotColor=NetflixRed.copy(alpha=.45f)).clip(RoundedCornerShape(cornerRadius)).background(Brush.radialGradient(listOf(Color(0xFF3A0000), Color(0xFF120000), Color(0xFF050505)), radius=120f)).border(1.dp, NetflixRed.copy(alpha=.58f), RoundedCornerShape(cornerRadius)), contentAlignment=androidx.compose.ui.Alignment.Center) { Text("A", color=NetflixRed, fontSize=fontSize, fontWeight=FontWeight.Black, letterSpacing=(-1).sp); Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Color.White.copy(alpha=.16f), Color.Transparent, Color.Black.copy(alpha=.34f))))) } }

/**
 * Reading value during composition subscribes the caller to later changes of this State.
 */
internal fun State<out List<Movie>>.readMovies(): List<Movie> = value

/**
 * These read value directly, with no default or fallback.
 */
private fun State<Boolean>.readFlag(): Boolean = value

private fun State<Boolean>.readFlag6(): Boolean = value

private fun State<Boolean>.readFlag7(): Boolean = value

private fun State<String>.readText(): String = value

private fun State<out List<String>>.readList5(): List<String> = value

private fun State<out List<String>>.readList6(): List<String> = value

private fun State<FilterParams>.readFilter(): FilterParams = value

private fun State<out List<Int>>.readIds(): List<Int> = value

private fun State<Boolean>.readFlag11(): Boolean = value

private fun State<String>.readText12(): String = value

private fun State<String>.readText13(): String = value

private fun State<Int>.readCount(): Int = value

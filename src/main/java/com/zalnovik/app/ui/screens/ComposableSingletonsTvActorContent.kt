/*
 * Supplies three fixed LazyItemScope item slots for an actor's filmography list: a heading, a red
 * 28 dp loading spinner and an empty-state message. Each slot ignores its scope parameter and
 * captures nothing. Because of that, one shared instance with tracked = false can serve every
 * recomposition.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.ui.theme.NetflixRed

internal val filmographyHeadingItem = androidx.compose.runtime.internal.composableLambdaInstance(
    key = -961723334,
    tracked = false,
    block = @Composable { _: LazyItemScope ->
        TvActorHeading("Фильмография ZalnoVik")
    }
)

internal val filmographyLoadingItem = androidx.compose.runtime.internal.composableLambdaInstance(
    key = -1377283485,
    tracked = false,
    block = @Composable { _: LazyItemScope ->
        androidx.compose.material3.CircularProgressIndicator(
                modifier = androidx.compose.ui.Modifier.size(28.dp),
                color = NetflixRed
            )
    }
)

/**
 * Shows a 17 sp message in the TvActorMuted color saying that the catalog has no films of this
 * person yet.
 */
internal val filmographyEmptyItem = androidx.compose.runtime.internal.composableLambdaInstance(
    key = 1657326976,
    tracked = false,
    block = @Composable { _: LazyItemScope ->
        androidx.compose.material3.Text("В каталоге ZalnoVik пока нет фильмов этой персоны", color = TvActorMuted, fontSize = 17.sp
            )
    }
)

/*
 * Disposal result for a DisposableEffect. When the effect leaves, it stores the grid's first
 * visible index in the view model, provided the movie list is non-empty.
 */
package com.zalnovik.app.ui.screens

import android.util.Log
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import com.zalnovik.app.viewmodel.CategoryMoviesViewModel

class SaveScrollOnDispose(

    private val disposableEffectScope: DisposableEffectScope,

    private val moviesState: State<*>,

    private val viewModel: CategoryMoviesViewModel,

    private val gridState: LazyGridState,

) : DisposableEffectResult {

    override fun dispose() {

        // The value must be a Collection. This cast sits outside runCatching, so a non-collection
        // value throws.
        if ((moviesState.value as Collection<*>).isNotEmpty()) {

            // Failures while saving or logging are swallowed.
            runCatching {

                viewModel.saveScrollPosition(gridState.firstVisibleItemIndex)

                Log.d(

                    "CategoryMovies",

                    "💾 Сохранена позиция при закрытии экрана: ${gridState.firstVisibleItemIndex}"

                )

            }

        }

    }

}

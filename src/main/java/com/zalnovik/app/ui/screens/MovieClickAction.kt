/*
 * Click handler for one movie tile. Unless the screen is leaving, it saves the grid's first
 * visible index in the view model and then navigates to that movie's detail route.
 */
package com.zalnovik.app.ui.screens

import android.util.Log
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.viewmodel.CategoryMoviesViewModel

class MovieClickAction(

    private val movie: Movie,

    private val gridState: LazyGridState,

    private val viewModel: CategoryMoviesViewModel,

    private val navController: NavController,

    private val isLeavingBackState: MutableState<Boolean>,

) : () -> Unit {

    override fun invoke() {

        if (isLeavingBackState.value) {

            return

        }

        Log.d("CategoryMovies", "🎯 Нажат фильм: ${movie.name}")



        val currentIndex = gridState.firstVisibleItemIndex

        // Index 0 is not saved, so whatever position the view model already holds stays unchanged.
        if (currentIndex > 0) {

            viewModel.saveScrollPosition(currentIndex)

            Log.d("CategoryMovies", "💾 Сохранена позиция перед переходом: $currentIndex")

        }

        navController.navigate("movie/${movie.token}")

    }

}

/*
 * Receives scroll positions, which may be null, and asks the view model for the next filtered page
 * when the position nears the grid's end. Every condition is read from State holders at emit time,
 * so it sees the latest values rather than ones captured when the collector was built.
 */
package com.zalnovik.app.ui.screens

import android.util.Log
import androidx.compose.runtime.State
import com.zalnovik.app.data.model.FilterParams
import com.zalnovik.app.viewmodel.CategoryMoviesViewModel
import kotlinx.coroutines.flow.FlowCollector

class LoadMoreCollector(

    private val viewModel: CategoryMoviesViewModel,

    private val latestGridMoviesSizeState: State<Int>,

    private val latestHasMoreState: State<Boolean>,

    private val latestIsLoadingState: State<Boolean>,

    private val latestIsLoadingMoreState: State<Boolean>,

    private val latestMoviesNotEmptyState: State<Boolean>,

    private val latestIsLeavingBackState: State<Boolean>,

    private val latestCurrentFiltersState: State<FilterParams>,

) : FlowCollector<Int?> {

    /**
     * For 20 movies the threshold is 17, so index 17 or higher qualifies. With three or fewer
     * movies it is 0, and any index qualifies.
     */
    override suspend fun emit(value: Int?) {

        // Start loading the next page once within three items of the end
        val threshold =

            (latestGridMoviesSizeState.value - 3).coerceAtLeast(0)



        if (value != null) {

            if (

                value >= threshold &&

                latestHasMoreState.value &&

                !latestIsLoadingState.value &&

                !latestIsLoadingMoreState.value &&

                latestMoviesNotEmptyState.value &&

                !latestIsLeavingBackState.value

            ) {

                Log.d("CategoryMovies", "📥 Загружаем ещё по фильтрам, позиция: $value")

                viewModel.loadMore(latestCurrentFiltersState.value)

            }

        }

    }

}

/*
 * Saves streamed scroll indices to the view model while the screen is not leaving and the restore
 * step has finished. The shared lastIndex ref drops repeats of the last saved value and is updated
 * before each save.
 */
package com.zalnovik.app.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zalnovik.app.viewmodel.CategoryMoviesViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class ScrollIndexSaver(

    private val lastIndex: Ref.IntRef,

    private val viewModel: CategoryMoviesViewModel,

    private val isLeavingBackState: MutableState<Boolean>,

    private val isRestoredState: MutableState<Boolean>,

    private val shouldResetRestoreState: MutableState<Boolean>,

) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {

        if (isLeavingBackState.value) {

            return

        }

        // Index 0 is never saved. For example, emitting 5 and then 5 again saves only once.
        if (

            isRestoredState.value &&

            !shouldResetRestoreState.value &&

            value != lastIndex.element &&

            value > 0

        ) {

            lastIndex.element = value

            Log.d("CategoryMovies", "💾 Сохраняем позицию: $value")

            viewModel.saveScrollPosition(value)

        }

    }

}
